// Stand-in for the cloud-storage SDK: the Android session, holding the app key pair and the access token pair.
package com.dropbox.client2.android;

import com.dropbox.client2.c.k;
import com.dropbox.client2.c.l;
import com.dropbox.client2.c.n;

public class a {
	private final l appKeyPair;
	private k accessTokenPair;

	public a(l appKeyPair, n accessType) {
		this(appKeyPair, accessType, null);
	}

	public a(l appKeyPair, n accessType, k accessTokenPair) {
		this.appKeyPair = appKeyPair;
		this.accessTokenPair = accessTokenPair;
	}

	/** The app key pair. */
	public l a() {
		return appKeyPair;
	}

	/** Sets the access token pair. */
	public void a(k accessTokenPair) {
		this.accessTokenPair = accessTokenPair;
	}

	/** The access token pair. */
	public k b() {
		return accessTokenPair;
	}
}
