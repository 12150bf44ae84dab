/*
 * The pending check is moved into licenseCheck and cleared before a(result) runs, so a second run
 * finds nothing pending. With no pending check and no licenseFallback, tamperCode grows by 90 only
 * when licenseCheck is also null.
 */
package com.dalbenor.emulib;

// LicenseRunnable hands a licensing result to the pending license check of MainActivity.
final class LicenseRunnable implements Runnable {

	final MainActivity activity;
	final com.android.vending.licensing.l result;
	
	LicenseRunnable(MainActivity activity1, com.android.vending.licensing.l result1) {
		activity = activity1;
		result = result1;
	}

	@Override
	public final void run() {
		if (activity.pendingLicenseCheck != null) {
			activity.licenseCheck = activity.pendingLicenseCheck;
			activity.pendingLicenseCheck = null;
			activity.licenseCheck.a(result);
		} else if (activity.licenseFallback == null) {
			activity.tamperCode += activity.licenseCheck == null ? 90 : 0;
		}
	}
}
