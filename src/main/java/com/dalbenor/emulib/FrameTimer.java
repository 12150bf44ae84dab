/*
 * Keeps at most one FrameTask scheduled. startTask cancels any previous task, then runs a new one
 * after 5 ms and every 5 ms after that; cancelTask does nothing when no task is pending.
 */
package com.dalbenor.emulib;

import java.util.Timer;

// FrameTimer is a java.util.Timer that fires FrameTask events.
final class FrameTimer extends Timer {

	final MainActivity activity;
	private FrameTask task = null;
	
	FrameTimer(MainActivity mainActivity) {
		super();
		activity = mainActivity;
	}

	public final void cancelTask() {
		if (task != null) {
			task.cancel();
			task = null;
		}
	}
	
	public final void startTask() {
		cancelTask();
		task = new FrameTask(this);
		schedule(task, 5, 5);
	}

}
