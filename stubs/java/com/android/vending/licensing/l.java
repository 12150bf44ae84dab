// Stand-in for the licence library: the response type a running check is handed (carries nothing here).
package com.android.vending.licensing;

public final class l {
	private l() {
	}
}
