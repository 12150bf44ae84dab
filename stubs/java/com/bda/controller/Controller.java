// Stand-in for the game-controller SDK: plain, reports no controller.
package com.bda.controller;

import android.content.Context;
import android.os.Handler;

public class Controller {

	private Controller() {
	}

	public static Controller getInstance(Context context) {
		return new Controller();
	}

	/** No controller service here, so nothing is bound. */
	public boolean init() {
		return false;
	}

	/** No controller ever connects, so the listener is never called. */
	public void setListener(ControllerListener listener, Handler handler) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void exit() {
	}
}
