// Stand-in for the cloud-storage SDK's sign-in activity: plain, signs in at once with a local token
// (result Intent a with ACCESS_TOKEN, ACCESS_SECRET and UID) and finishes.
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class AuthActivity extends Activity {
	/** The result of the last sign-in. */
	public static Intent a;

	/** Whether the sign-in can start for this app key: always. */
	public static boolean a(Context context, String appKey) {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		result.putExtra("ACCESS_TOKEN", "local-token");
		result.putExtra("ACCESS_SECRET", "local-secret");
		result.putExtra("UID", "1");
		a = result;
		finish();
	}
}
