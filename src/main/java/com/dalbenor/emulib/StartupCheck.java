package com.dalbenor.emulib;

import android.content.Context;

// StartupCheck runs 17 seconds after MainActivity starts. It starts the licence check that
// onCreate left in licenseCheck, with the activity as its callback.
final class StartupCheck implements Runnable {

	final MainActivity activity;
	final Context context;

	StartupCheck(MainActivity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}

	@Override
	public final void run() {
		if (activity.licenseCheck != null) {
			activity.licenseCheck.checkAccess(activity);
		}
	}
}
