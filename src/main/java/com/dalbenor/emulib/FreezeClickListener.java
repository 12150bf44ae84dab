/*
 * When the dialog is confirmed, asks native code to freeze the state into the slot in dialogChoice
 * and, if makePng is set, saves a matching screenshot.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class FreezeClickListener implements DialogInterface.OnClickListener {

	final MainActivity activity;
	
	FreezeClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (activity.dialogChoice >= 0) {
			// Choice 0 maps to saveStatePath, 1 to stateFilePath and 3 to stateFilePath.2.
			// Screenshots use screenshotPath for 0 and screenshotPath.0 for 1.
			String path = activity.dialogChoice == 0 ? activity.saveStatePath :
				activity.dialogChoice == 1 ? activity.stateFilePath :
				activity.stateFilePath + "." + (activity.dialogChoice - 1);
			activity.handleNatively("!freeze " + path);
			if (activity.makePng) {
				path = activity.dialogChoice == 0 ? activity.screenshotPath :
					activity.screenshotPath + "." + (activity.dialogChoice - 1);
				activity.saveScreenshot(path);
			}
		}
	}
}
