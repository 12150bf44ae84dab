package com.dalbenor.emulib;

// ButtonBinding pairs an overlay layer id with its bit in the button state word.
final class ButtonBinding {

	final int viewId;
	final int mask;

	ButtonBinding(int viewId, int mask) {
		this.viewId = viewId;
		this.mask = mask;
	}
}
