// Stand-in for the licence library: the obfuscator the policy is built with (holds nothing).
package com.android.vending.licensing;

public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
