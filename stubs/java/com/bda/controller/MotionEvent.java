// Stand-in for the game-controller SDK: a motion event, axes numbered as android.view.MotionEvent's.
package com.bda.controller;

public class MotionEvent {
	private final float[] axisValues;

	/** axisValues[axis] is the value of that axis; axes beyond the array read 0. */
	public MotionEvent(float[] axisValues) {
		this.axisValues = axisValues;
	}

	public float getAxisValue(int axis) {
		return axis >= 0 && axis < axisValues.length ? axisValues[axis] : 0f;
	}
}
