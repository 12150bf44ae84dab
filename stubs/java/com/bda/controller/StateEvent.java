// Stand-in for the game-controller SDK: a state event (connection changes).
package com.bda.controller;

public class StateEvent {
	public static final int STATE_CONNECTION = 1;
	public static final int ACTION_CONNECTED = 1;

	private final int state;
	private final int action;

	public StateEvent(int state, int action) {
		this.state = state;
		this.action = action;
	}

	public int getState() {
		return state;
	}

	public int getAction() {
		return action;
	}
}
