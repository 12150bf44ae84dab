// Stand-in for the licence library: the error code type of the error callback (this stand-in never reports one).
package com.android.vending.licensing;

public final class m {
	private m() {
	}
}
