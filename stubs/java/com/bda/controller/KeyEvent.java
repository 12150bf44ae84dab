// Stand-in for the game-controller SDK: a key event, with Android's action and key code numbering.
package com.bda.controller;

public class KeyEvent {
	private final int action;
	private final int keyCode;

	public KeyEvent(int action, int keyCode) {
		this.action = action;
		this.keyCode = keyCode;
	}

	public int getAction() {
		return action;
	}

	public int getKeyCode() {
		return keyCode;
	}
}
