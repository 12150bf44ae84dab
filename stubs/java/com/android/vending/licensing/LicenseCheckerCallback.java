// Stand-in for the licence library: the callback the app implements (a() allow, b() don't allow, a(m) error).
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
	void a();

	void b();

	void a(m errorCode);
}
