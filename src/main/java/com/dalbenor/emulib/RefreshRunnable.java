package com.dalbenor.emulib;

import android.app.ProgressDialog;

// RefreshRunnable is a Runnable managed by a NetPlay object that asks
// the NetPlay's list adapter to refresh and then dismisses a progress dialog.
final class RefreshRunnable implements Runnable {

	final NetPlay netPlay;
	final ProgressDialog dialog;
	
	RefreshRunnable(NetPlay netPlay, ProgressDialog dialog) {
		this.netPlay = netPlay;
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		// Touches the adapter and the dialog, so it must run on the UI thread.
		netPlay.adapter.notifyDataSetChanged();
		dialog.dismiss();
	}
}
