/*
 * Handles a click on a row of the sibling-app list. It launches the chosen package's entry
 * activity by explicit class name, logs the switch and closes the current activity. If the launch
 * fails, it opens that package's store listing with an install hint instead.
 */
package com.dalbenor.emulib;

import android.content.Intent;
import android.view.View;

final class AppSwitchListener implements View.OnClickListener {
        final AppHelper helper;
        final String packageName;

        AppSwitchListener(AppHelper helper, String packageName) {
        this.helper = helper;
                this.packageName = packageName;
        }

        @Override
        public final void onClick (View v) {
	  try {
	    // "com.dalbenor.ati" opens ROMFinder, other packages open FileChooser.
	    Intent intent = (new Intent ()).setAction (Intent.ACTION_MAIN).setClassName (packageName,(packageName.equals ("com.dalbenor.ati")) ? "com.dalbenor.emulib.ROMFinder" : "com.dalbenor.emulib.FileChooser");
	    helper.activity.startActivityForResult (intent, 0);
	    helper.logEvent ("AppSwitch " + packageName);
	    helper.activity.finish ();
	  }
	  catch (Exception e) {
	    // startActivityForResult throws when the package or class is not installed, so the log and
	    // finish steps above are skipped.
	    helper.openMarket (packageName, helper.activity.getString(R.string.install_hint));
	  }
        }
}
