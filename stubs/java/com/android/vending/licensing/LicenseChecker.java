// Stand-in for the licence library: ALWAYS REFUSES. Every check answers "don't allow" (b()) later, on the main looper.
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LicenseCheckerCallback callback;

	public LicenseChecker(Context context, ServerManagedPolicy policy, String publicKey) {
	}

	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		this.callback = callback;
		refuse();
	}

	/** Starts the check with the given callback (the activity), as checkAccess does. */
	public void start(LicenseCheckerCallback callback) {
		checkAccess(callback);
	}

	/** A response for a running check: refused as well. */
	public synchronized void a(l response) {
		refuse();
	}

	/** Drops the answers not yet delivered. */
	public synchronized void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		callback = null;
	}

	private void refuse() {
		final LicenseCheckerCallback target = callback;
		if (target != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					target.b();
				}
			});
		}
	}
}
