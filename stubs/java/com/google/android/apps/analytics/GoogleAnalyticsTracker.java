// Stand-in for the analytics tracker: plain, sends nothing; events are only logged.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	private GoogleAnalyticsTracker() {
	}

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void startNewSession(String accountId, Context context) {
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.d("analytics", category + " / " + action + " / " + label + " / " + value);
	}

	/** Dispatches the recorded events: there are none. */
	public void b() {
	}

	/** Stops the session. */
	public void d() {
	}
}
