/*
 * For a chosen slot, asks native code to restore that state, using the same slot-to-path mapping
 * as FreezeClickListener, then sends !tickrtc when tickRtc is set. In standalone mode it instead
 * opens the market page for the package name plus .deluxe, shows the message with XXX replaced by
 * the app name, and logs StatesBlock.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class RestoreClickListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	
	RestoreClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (activity.dialogChoice >= 0) {
			if (!activity.helper.isStandalone()) {
				String path = activity.dialogChoice == 0 ? activity.saveStatePath :
					activity.dialogChoice == 1 ? activity.stateFilePath :
					activity.stateFilePath + "." + (activity.dialogChoice - 1);
				activity.handleNatively("!restore " + path);
				if (activity.tickRtc) activity.handleNatively("!tickrtc");
			} else {
				activity.helper.openMarket(activity.getPackageName() + ".deluxe",
					activity.getString(R.string.deluxe_only).replace("XXX", activity.helper.appName));
				activity.helper.logEvent("StatesBlock");
			}
		}
	}
	
}
