/*
 * Compares the package's installed version code with the "GVC" preference, which defaults to the
 * installed code, so a missing entry never triggers. When the stored code is higher, it logs both
 * codes, opens the store listing with a hint naming the app, and closes the activity.
 */
package com.dalbenor.emulib;

import android.content.SharedPreferences;

final class VersionCheckRunnable implements Runnable {
        final AppHelper helper;
        final String packageName;
        final SharedPreferences prefs;

        VersionCheckRunnable(AppHelper helper, String packageName, SharedPreferences prefs) {
	  this.helper = helper;
	  this.packageName = packageName;
	  this.prefs = prefs;
        }

        @Override
        public final void run () {
	  try {
	    int versionCode = helper.activity.getPackageManager ().getPackageInfo (packageName,0).versionCode;
	    int newVersionCode = prefs.getInt ("GVC", versionCode);
	    if (newVersionCode > versionCode) {
	      // E.g. installed 40 and stored 42 log "OldVersion 40<42".
	      helper.logEvent ("OldVersion " + versionCode + "<" + newVersionCode);
	      helper.openMarket (packageName, helper.activity.getString(R.string.old_version_hint).replace("XXX",helper.appName));
	      helper.activity.finish ();
	    }
	  }
	  catch (Exception e) {
	  }
        }
}
