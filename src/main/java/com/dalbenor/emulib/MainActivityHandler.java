/*
 * Any message, whatever its what or payload, makes the activity run checkLicenseFailed on this
 * handler's thread.
 */
package com.dalbenor.emulib;

import android.os.Handler;
import android.os.Message;

final class MainActivityHandler extends Handler {

	final MainActivity activity;
	
	MainActivityHandler(MainActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		activity.checkLicenseFailed();
	}
}
