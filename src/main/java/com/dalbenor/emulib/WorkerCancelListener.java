package com.dalbenor.emulib;

import android.content.DialogInterface;

// WorkerCancelListener interrupts a worker thread when a dialog is cancelled.
final class WorkerCancelListener implements DialogInterface.OnCancelListener {

	final NetPlay netPlay;
	final Thread worker;
	
	WorkerCancelListener(NetPlay netPlay, Thread worker) {
		this.netPlay = netPlay;
		this.worker = worker;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Interrupting only signals the worker, which decides for itself when to stop.
		worker.interrupt();
	}

}
