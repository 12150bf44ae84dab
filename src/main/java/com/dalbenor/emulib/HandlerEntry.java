package com.dalbenor.emulib;

import android.os.Handler;

/**
 * Pairs a name with the Handler that receives its messages.
 */
final class HandlerEntry {
	/** Handler to send messages to. */
	public Handler handler;
	public String name;
}
