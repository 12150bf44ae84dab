// Stand-in for the ad SDK: the ad listener the app implements (a() failed, b() clicked, c() presented).
package com.google.ads;

public interface b {
	void a();

	void b();

	void c();
}
