// Stand-in for the ad SDK: plain, shows nothing and never calls its listener.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	public AdView(Activity activity, f size, String adUnitId) {
		super(activity);
	}

	/** Sets the ad listener; no ad ever comes, so it is never called. */
	public void a(b listener) {
	}

	/** Loads an ad: nothing is fetched. */
	public void a(c request) {
	}
}
