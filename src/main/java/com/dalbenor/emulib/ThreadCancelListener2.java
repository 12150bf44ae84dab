package com.dalbenor.emulib;

import android.content.DialogInterface;

// ThreadCancelListener2 interrupts a worker thread when a dialog is cancelled.
final class ThreadCancelListener2 implements DialogInterface.OnCancelListener {

	final NetPlay netPlay;
	final Thread worker;
	
	ThreadCancelListener2(NetPlay netPlay1, Thread worker1) {
		netPlay = netPlay1;
		worker = worker1;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Interrupting only signals the worker, which decides for itself when to stop.
		worker.interrupt();
	}

}
