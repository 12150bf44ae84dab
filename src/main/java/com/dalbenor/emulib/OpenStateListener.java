/*
 * Opens the StateExchange activity on a file URI for the current ROM path with request code 3, so
 * its result returns to the activity under that code.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

final class OpenStateListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	
	OpenStateListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(activity.romPath)),
			activity.getBaseContext(), StateExchange.class);
		activity.startActivityForResult(intent, 3);
	}
}
