/*
 * Runs on each FrameTimer tick and drives one step of the emulation loop. Depending on
 * MainView.idleTicks, it either calls requestFrame or calls jniDrawReady with the milliseconds
 * since the previous native call. It then decodes the returned int: the low byte redraws (3) or
 * finishes the activity (4), and the second byte vibrates or toggles the touch pad. Values from
 * 0x801 to 0xF00 switch on the orientation lock with tilt input and the light input, each only
 * once.
 */
package com.dalbenor.emulib;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.SystemClock;

import java.util.TimerTask;

// FrameTask is a java.util.TimerTask that polls the native code on every tick
// and acts on the returned request bits.
final class FrameTask extends TimerTask {

	final FrameTimer timer;
	
	FrameTask(FrameTimer frameTimer) {
		super();
		timer = frameTimer;
	}

	/**
	 * While this is set, a tick does nothing; it is cleared only at the end of the jniDrawReady
	 * branch.
	 */
	private boolean running = false;
	/**
	 * This starts at 0, so the first native call receives the full uptime as its elapsed time.
	 */
	private long lastTick = 0;
	
	@Override
	public final void run() {
		if (!running) {
			running = true;
			// The sum reaches 15 only while idleTicks is at most 31. Above that it is 11 or 8,
			// and the tick only pauses and redraws.
			int updateRate = timer.activity.mainView.idleTicks > 31 ? 3 : 7;
			int drawRate = timer.activity.mainView.idleTicks > 39 ? 5 : 8;
			if (updateRate + drawRate < 14) {
				timer.activity.requestFrame();
			} else {
				long now = SystemClock.uptimeMillis();
				int msg = timer.activity.jniDrawReady(now - lastTick);
				switch(msg & 0xFF) {
				case 3:
					if (timer.activity.glesView != null) {
						timer.activity.glesView.requestRedraw();
					} else {
						timer.activity.mainView.drawFrame();
					}
					if (timer.activity.mainView.idleTicks >= 57) timer.activity.finish();
					break;
				case 4:
					timer.activity.finish();
					break;
				}
				switch(msg & 0xFF00) {
				case 0x100:
					timer.activity.vibrate(timer.activity.vibroLevel);
					break;
				case 0x200:
					timer.activity.vibrate(100);
					break;
				case 0x600:
					timer.activity.touchPad.setEnabled(!timer.activity.touchPad.isEnabled());
					break;
				}
				// The range test includes the low byte: 0xB03 passes and sets both the 0x200 and
				// 0x100 actions, while 0xF01 fails.
				if (msg > 0x800 && msg <= 0xF00) {
					if ((msg & 0x200) != 0 && !timer.activity.forceLandscape) {
						int orientation = timer.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
							ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						timer.activity.setRequestedOrientation(orientation);
						timer.activity.inputHandler.setTiltEnabled(true);
						timer.activity.forceLandscape = true;
					}
					if ((msg & 0x100) != 0 && !timer.activity.gamepadActive) {
						timer.activity.inputHandler.setLightEnabled(true);
						timer.activity.gamepadActive = true;
					}
				}
				lastTick = now;
				if (timer.activity.mainView.idleTicks >= 88) timer.activity.finish();
				running = false;
			}
		}
	}

}
