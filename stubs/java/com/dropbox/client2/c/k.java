// Stand-in for the cloud-storage SDK: the access token pair of a linked session.
package com.dropbox.client2.c;

public class k extends p {
	public k(String key, String secret) {
		super(key, secret);
	}
}
