package com.dalbenor.emulib;

// KeyboardKey is one key of the on-screen keyboard: its key code and its rectangle in pixels of
// the unscaled keyboard bitmap.
final class KeyboardKey {

	final int keyCode;
	final int x;
	final int y;
	final int width;
	final int height;

	KeyboardKey(KeyboardView view, int keyCode, int x, int y, int width, int height) {
		this.keyCode = keyCode;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
