// Stand-in for the cloud-storage SDK: a key/secret pair.
package com.dropbox.client2.c;

public class p {
	public final String a;
	public final String b;

	public p(String key, String secret) {
		a = key;
		b = secret;
	}
}
