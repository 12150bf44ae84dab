/*
 * Collects input from touch, hardware keys, joystick axes, the com.bda.controller Controller, the
 * accelerometer and the light sensor, and forwards it to native code through the four jni methods.
 * Sticks, hats and triggers are reduced to a button bitmask. applyButtonChanges compares that mask
 * with lastHatState and replays each changed bit through onKey as a synthetic press or release, so
 * axes and keys reach jniHandleKey by the same path. Sensors are registered according to the tilt
 * and light flags; pause drops them and resume re-applies the flags. The activity must call pause
 * and resume, and must call updateRotation after the display turns, because onSensorChanged
 * indexes its axis table by rotation. Touches may also raise the activity's tamperCode, which then
 * offsets touch coordinates and key codes.
 */
package com.dalbenor.emulib;

import android.app.ActionBar;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.StateEvent;

class InputHandler extends GestureDetector.SimpleOnGestureListener implements SensorEventListener, View.OnKeyListener, View.OnTouchListener, ControllerListener {

	/**
	 * Each entry pairs an overlay view id with a button bit. Bits 4 to 9 are the same bits that
	 * applyButtonChanges turns into A, B, L1, R1, START and SELECT events, and the arrows entry
	 * carries no bit.
	 */
	private static final ButtonBinding [] BUTTON_BINDINGS = {
		new ButtonBinding(R.id.firea, 0x1<<4),
		new ButtonBinding(R.id.fireb, 0x1<<5),
		new ButtonBinding(R.id.firel, 0x1<<6),
		new ButtonBinding(R.id.firer, 0x1<<7),
		new ButtonBinding(R.id.firex, 0x1<<11),
		new ButtonBinding(R.id.select, 0x1<<9),
		new ButtonBinding(R.id.start, 0x1<<8),
		new ButtonBinding(R.id.arrows, 0)
	};

	private final MainActivity activity;

	/**
	 * Per-pointer buffers reused by every onTouch call. With 32 slots, pointers past the 32nd
	 * never reach native code, and slots past the current count keep values from earlier events.
	 */
	private final int [] pointerIds;
	private final float [] touchX;
	private final float [] touchY;
	private final GestureDetector gestureDetector;
	private final Controller controller;
	private final SensorManager sensorManager;
	private final Sensor accelerometer;
	private final Sensor lightSensor;

	private boolean showToast;
	private boolean lightEnabled;
	private boolean tiltEnabled;
	private boolean remapKeys;
	private int rotation;
	/**
	 * Mask from the previous stick, hat and trigger sample. handleHatMotion and onMotionEvent both
	 * read and overwrite it, so each reports only bits that differ from the last sample of either
	 * source.
	 */
	private int lastHatState;
	/**
	 * Fraction of full deflection an axis must reach to count as pressed; axisBits compares
	 * against it on both signs.
	 */
	private float deadzone;
	
	private native void jniHandleKey(final int code);
	private native void jniHandleTouch(final int action, final int count, final int [] id, final float [] x, final float [] y);
	private native void jniHandleTilt(final double yaw, final double pitch, final double roll);
	private native void jniHandleLight(final int level);

	InputHandler(final MainActivity act) {
		
		this.activity = act;
		this.pointerIds = new int [32];
		this.touchX = new float [32];
		this.touchY = new float [32];
		this.gestureDetector = new GestureDetector(this);
		this.controller = Controller.getInstance(act);
		this.showToast = false;
		this.lightEnabled = false;
		this.tiltEnabled = false;
		this.remapKeys = false;
		this.rotation = 0;
		this.lastHatState = 0;
		this.deadzone = 0.75f;

		// The no-argument Handler binds to the constructing thread's looper, so controller
		// callbacks arrive on that thread.
		this.controller.init();
		this.controller.setListener(this, new Handler());
		
		// With no sensor service both sensors stay null, and every method that touches
		// sensorManager first checks that a sensor is non-null.
		this.sensorManager = (SensorManager)this.activity.getSystemService(Context.SENSOR_SERVICE);		
		this.accelerometer = (this.sensorManager != null) ? this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
		this.lightSensor = (this.sensorManager != null) ? this.sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) : null;
		
		// Rotation is read only here and in later updateRotation calls; a stale value would make
		// onSensorChanged map the accelerometer axes for the wrong orientation.
		updateRotation();
	}
	
	public final void updateRotation() {
		this.rotation = ((WindowManager)this.activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
	}
	
	public final void setDeadzone(final float zone) {
		// Clamps to 0.1..0.9; for example 0.05 becomes 0.1, 1.2 becomes 0.9, and 0.5 is kept.
		this.deadzone = (zone < 0.1f) ? 0.1f : (zone > 0.9f ) ? 0.9f : zone;
	}
	
	public final void setTiltEnabled(final boolean enable) {
		
		this.tiltEnabled = enable;
		if (this.accelerometer != null) {
			if (enable)
				this.sensorManager.registerListener(this, this.accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
			else {

				// Both sensors share this one listener, so only the accelerometer is dropped.
				this.sensorManager.unregisterListener(this, this.accelerometer);

				// Sends zero tilt so native code does not keep acting on the last reading after
				// the sensor stops.
				jniHandleTilt(0.0, 0.0, 0.0);
			}
		}
	}

	/**
	 * Bit 0 is left, 1 right, 2 up and 3 down, matching applyButtonChanges. With deadzone 0.75,
	 * x=0.8 and y=-0.9 give (1<<1)|(1<<2) = 6, and x=0.5 sets neither horizontal bit.
	 */
	private int axisBits(final float x, final float y) {
		return ((x >= this.deadzone)  ? (1<<1) : (x < -this.deadzone)  ? (1<<0) : 0) |
	   	   		((y >= this.deadzone)  ? (1<<3) : (y < -this.deadzone)  ? (1<<2) : 0);
	}
	
	public final boolean handleHatMotion(final MotionEvent event) {

		// Only joystick-class move events are taken; anything else returns false so the caller can
		// route it elsewhere.
		if (((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) && (event.getAction() == MotionEvent.ACTION_MOVE)) {
			
			// The left stick, the right stick and the hat are ORed together, so any of them can
			// hold a direction. Each trigger counts as L1 or R1 once it passes 0.25.
			applyButtonChanges(	axisBits(event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y)) |
								axisBits(event.getAxisValue(MotionEvent.AXIS_Z), event.getAxisValue(MotionEvent.AXIS_RZ)) |
	   	   		   				axisBits(event.getAxisValue(MotionEvent.AXIS_HAT_X), event.getAxisValue(MotionEvent.AXIS_HAT_Y)) |	   
								((event.getAxisValue(MotionEvent.AXIS_LTRIGGER) >= 0.25f) ? (0x1<<6) : 0) |
								((event.getAxisValue(MotionEvent.AXIS_RTRIGGER) >= 0.25f) ? (0x1<<7) : 0),
				   	  		this.lastHatState);
			
			// The new mask is stored only after the diff has been applied, so the next event is
			// compared with this one.
			this.lastHatState =	axisBits(event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y)) |
								axisBits(event.getAxisValue(MotionEvent.AXIS_Z), event.getAxisValue(MotionEvent.AXIS_RZ)) |
	   	   		   				axisBits(event.getAxisValue(MotionEvent.AXIS_HAT_X), event.getAxisValue(MotionEvent.AXIS_HAT_Y)) |	   
								((event.getAxisValue(MotionEvent.AXIS_LTRIGGER) >= 0.25f) ? (0x1<<6) : 0) |
								((event.getAxisValue(MotionEvent.AXIS_RTRIGGER) >= 0.25f) ? (0x1<<7) : 0);
			
			return true;
		}

		return false;
	}
	
	public final void resume() {
	
		// pause unregistered every sensor, so the remembered flags are applied again here.
		setLightEnabled(this.lightEnabled);
		setTiltEnabled(this.tiltEnabled);
		
		if (this.controller != null)
			this.controller.onResume();
	}

	public final void setLightEnabled(final boolean enable) {

		this.lightEnabled = enable;
		if (this.lightSensor != null) {
			if (enable)
				this.sensorManager.registerListener(this, this.lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
			else {

				this.sensorManager.unregisterListener(this, this.lightSensor);
	
				// Zeroes the light level so native code stops using the last reading.
				jniHandleLight(0);
			}
		}
	}

	public final void pause() {
		
		// Unregisters both sensors at once and resets tilt and light in native code. The guard
		// matters because sensorManager can be null only when both sensors are null.
		if ((this.accelerometer != null) || (this.lightSensor != null)) {
			this.sensorManager.unregisterListener(this);
			jniHandleTilt(0.0, 0.0, 0.0);
			jniHandleLight(0);
		}
		
		if (this.controller != null)
			this.controller.onPause();
	}
		
	/**
	 * When enable is true, the fullscreen flag is cleared and the action bar shown; when false,
	 * the flag is set and the bar hidden. Returns true only when the action bar's visibility
	 * actually changed.
	 */
	public final boolean setFullscreen(final boolean enable) {
		
		if (enable)
			this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// The action bar calls are made only from Honeycomb on; any exception is swallowed and the
		// method returns false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		
			try {
				final ActionBar actionBar = this.activity.getActionBar();
				if (actionBar != null) {
					if (enable && !actionBar.isShowing()) {
						actionBar.show();
						return true;
					}
					else if (!enable && actionBar.isShowing()) {
						actionBar.hide();
						return true;
					}
				}
			} catch (Exception e) { }
		}
		
		return false;
	}
	
	public final void exit() {
		if (this.controller != null)
			this.controller.exit();
	}

	public final void setRemapKeys(final boolean enable) {
		this.remapKeys = enable;
	}

    /**
     * Wiimote key mapping (FileGallery's CfgWMOTE). No Wiimote mapping is known, so the event
     * comes back unchanged; never null.
     */
    public static KeyEvent translateWiimote(final KeyEvent event) {
    	return event;
    }

    /**
     * When remapping, each listed letter key stands for the press or the release of one button. W
     * gives a DPAD_UP press and E the matching DPAD_UP release. B, S and every non-letter key fall
     * to default and come back unchanged. A listed letter returns a new event only on its own
     * ACTION_DOWN; its ACTION_UP returns null, which onKey swallows.
     */
    public static KeyEvent mapKeyEvent(final KeyEvent event) {

    	int keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
    	int action;

    	// Each letter key stands for either the press or the release of one button
    	switch (event.getKeyCode()) {

	    	case KeyEvent.KEYCODE_A:
	    		keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
	    		action = KeyEvent.ACTION_DOWN;
	    		break;
	
	    	case KeyEvent.KEYCODE_C:
	    		keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
	    		action = KeyEvent.ACTION_UP;
	    		break;
	
	    	case KeyEvent.KEYCODE_D:
	    		keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
	    		action = KeyEvent.ACTION_DOWN;
	    		break;
	
	    	case KeyEvent.KEYCODE_E:
	    		keyCode = KeyEvent.KEYCODE_DPAD_UP;
	    		action = KeyEvent.ACTION_UP;
	    		break;
	
	    	case KeyEvent.KEYCODE_F:
	    		keyCode = KeyEvent.KEYCODE_BUTTON_START;
	    		action = KeyEvent.ACTION_UP;
	    		break;
	
	    	case KeyEvent.KEYCODE_G:
	    		keyCode = KeyEvent.KEYCODE_BUTTON_Y;
	    		action = KeyEvent.ACTION_UP;
	    		break;
	
	    	case KeyEvent.KEYCODE_H:
	    		keyCode = KeyEvent.KEYCODE_BUTTON_L1;
	    		action = KeyEvent.ACTION_DOWN;
	    		break;
	
	    	case KeyEvent.KEYCODE_I:
	    		keyCode = KeyEvent.KEYCODE_BUTTON_X;
	    		action = KeyEvent.ACTION_DOWN;
	    		break;
	
	    	case KeyEvent.KEYCODE_J:
	    		keyCode = KeyEvent.KEYCODE_BUTTON_R1;
	    		action = KeyEvent.ACTION_DOWN;
	    		break;

	    	case KeyEvent.KEYCODE_K:
	    		keyCode = KeyEvent.KEYCODE_BUTTON_A;
	    		action = KeyEvent.ACTION_DOWN;
	    		break;

	    	case KeyEvent.KEYCODE_L:
	    		keyCode = KeyEvent.KEYCODE_BUTTON_B;
	    		action = KeyEvent.ACTION_DOWN;
	    		break;

	    	case KeyEvent.KEYCODE_M:
	    		keyCode = KeyEvent.KEYCODE_BUTTON_X;
	    		action = KeyEvent.ACTION_UP;
	    		break;

	    	case KeyEvent.KEYCODE_N:
	    		keyCode = KeyEvent.KEYCODE_BUTTON_R1;
	    		action = KeyEvent.ACTION_UP;
	    		break;

	    	case KeyEvent.KEYCODE_O:
	    		keyCode = KeyEvent.KEYCODE_BUTTON_Y;
	    		action = KeyEvent.ACTION_DOWN;
	    		break;

	    	case KeyEvent.KEYCODE_P:
	    		keyCode = KeyEvent.KEYCODE_BUTTON_A;
	    		action = KeyEvent.ACTION_UP;
	    		break;

	    	case KeyEvent.KEYCODE_Q:
	    		keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
	    		action = KeyEvent.ACTION_UP;
	    		break;

	    	case KeyEvent.KEYCODE_R:
	    		keyCode = KeyEvent.KEYCODE_BUTTON_L1;
	    		action = KeyEvent.ACTION_UP;
	    		break;

	    	case KeyEvent.KEYCODE_T:
	    		keyCode = KeyEvent.KEYCODE_BUTTON_SELECT;
	    		action = KeyEvent.ACTION_UP;
	    		break;

	    	case KeyEvent.KEYCODE_U:
	    		keyCode = KeyEvent.KEYCODE_BUTTON_START;
	    		action = KeyEvent.ACTION_DOWN;
	    		break;

	    	case KeyEvent.KEYCODE_V:
	    		keyCode = KeyEvent.KEYCODE_BUTTON_B;
	    		action = KeyEvent.ACTION_UP;
	    		break;
    	
	    	case KeyEvent.KEYCODE_W:
	    		keyCode = KeyEvent.KEYCODE_DPAD_UP;
	    		action = KeyEvent.ACTION_DOWN;
	    		break;
    	
	    	case KeyEvent.KEYCODE_X:
	    		keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
	    		action = KeyEvent.ACTION_DOWN;
	    		break;

	    	case KeyEvent.KEYCODE_Y:
	    		keyCode = KeyEvent.KEYCODE_BUTTON_SELECT;
	    		action = KeyEvent.ACTION_DOWN;
	    		break;
    	
	    	case KeyEvent.KEYCODE_Z:
	    		keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
	    		action = KeyEvent.ACTION_UP;
	    		break;
    	
	    	default:
	    		return event;
    	}
    	
    	// Only presses of the letter keys carry button state, their releases are swallowed
    	return (event.getAction() == KeyEvent.ACTION_DOWN) ? new KeyEvent(action, keyCode) : null;
    }

	/**
	 * XOR picks the bits that differ. The old state decides the direction: a bit set before and
	 * clear now is a release, and a bit clear before and set now is a press. For example, moving
	 * from 0b0010 (right) to 0b0100 (up) sends a DPAD_RIGHT release, then a DPAD_UP press. Returns
	 * true when anything changed.
	 */
	private boolean applyButtonChanges(final int state, final int hatState) {
		
		boolean result = false;
		final int changes = state ^ hatState;
		if (changes != 0) {
			
			if ((changes & (0x1<<0)) != 0)
				onKey(null, KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(((hatState & (0x1<<0)) != 0) ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
			
			if ((changes & (0x1<<1)) != 0)
				onKey(null, KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(((hatState & (0x1<<1)) != 0) ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
			
			if ((changes & (0x1<<3)) != 0)
				onKey(null, KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(((hatState & (0x1<<3)) != 0) ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
			
			if ((changes & (0x1<<2)) != 0)
				onKey(null, KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(((hatState & (0x1<<2)) != 0) ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
			
			if ((changes & (0x1<<4)) != 0)
				onKey(null, KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(((hatState & (0x1<<4)) != 0) ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));

			if ((changes & (0x1<<5)) != 0)
				onKey(null, KeyEvent.KEYCODE_BUTTON_B, new KeyEvent(((hatState & (0x1<<5)) != 0) ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));

			if ((changes & (0x1<<6)) != 0)
				onKey(null, KeyEvent.KEYCODE_BUTTON_L1, new KeyEvent(((hatState & (0x1<<6)) != 0) ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1));

			if ((changes & (0x1<<7)) != 0)
				onKey(null, KeyEvent.KEYCODE_BUTTON_R1, new KeyEvent(((hatState & (0x1<<7)) != 0) ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1));

			if ((changes & (0x1<<8)) != 0)
				onKey(null, KeyEvent.KEYCODE_BUTTON_START, new KeyEvent(((hatState & (0x1<<8)) != 0) ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START));

			if ((changes & (0x1<<9)) != 0)
				onKey(null, KeyEvent.KEYCODE_BUTTON_SELECT, new KeyEvent(((hatState & (0x1<<9)) != 0) ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));

			result = true;
		}
		
		return result;
	}

	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) { }

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {

		if ((e1 != null) && (e2 != null)) {

			final float deltaX = e1.getX() - e2.getX();
			final float deltaY = e1.getY() - e2.getY();
			
			if ((Math.abs(deltaX) < 250.0f) && (Math.abs(deltaY) > 250.0f) && (Math.abs(velocityY) > 200.0f))
				setFullscreen(deltaY < 0.0f);
		}
		
		// Returns false, so the fling never consumes the touch stream.
		return false;
	}

	@Override
    public boolean onKey(final View v, int keyCode, KeyEvent event) {
    
		// After remapping, keyCode is taken from the new event, so the switch below sees the
		// mapped button and not the letter.
		if (this.remapKeys) {
			event = mapKeyEvent(event);
			if (event == null)
				return true;

			keyCode = event.getKeyCode();
		}

		switch (keyCode) {

	        // Returning false leaves these keys to the system; they never reach native code.
	        case KeyEvent.KEYCODE_HOME:
	        case KeyEvent.KEYCODE_VOLUME_UP:
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	        case KeyEvent.KEYCODE_POWER:
	        case KeyEvent.KEYCODE_CAMERA:

	        	return false;

	        case KeyEvent.KEYCODE_BACK:

	        	// These two scan codes are consumed on BACK without being forwarded.
	        	if ((event.getScanCode() == 300) || (event.getScanCode() == 303))
	        		return true;

                 // A hardware BACK without Alt is forwarded only from Gingerbread on, and only
                 // when the source is zero or includes gamepad or joystick bits. Other devices,
                 // older platforms and exceptions return false so the system handles BACK. An Alt
                 // or soft-keyboard BACK skips this block and is forwarded.
                 if (!event.isAltPressed() && ((event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) == 0)) {

					 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

						 try {

							 final int mask = event.getSource();
							 if ((mask != 0) &&
									 ((mask & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD) &&
									 ((mask & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK))

								 return false;

							 break;
						 }
						 catch (Exception e) {
							 return false;
						 }
					 }

                	 return false;
                 }	

		        	break;
		
	        case KeyEvent.KEYCODE_DPAD_UP:
	        case KeyEvent.KEYCODE_DPAD_DOWN:
	        case KeyEvent.KEYCODE_DPAD_LEFT:
	        case KeyEvent.KEYCODE_DPAD_RIGHT:
	        case KeyEvent.KEYCODE_BUTTON_A:
	        case KeyEvent.KEYCODE_BUTTON_B:
	        case KeyEvent.KEYCODE_BUTTON_X:
	        case KeyEvent.KEYCODE_BUTTON_Y:
	        case KeyEvent.KEYCODE_BUTTON_L1:
	        case KeyEvent.KEYCODE_BUTTON_R1:
	        case KeyEvent.KEYCODE_BUTTON_L2:
	        case KeyEvent.KEYCODE_BUTTON_R2:
	        case KeyEvent.KEYCODE_BUTTON_START:
	        case KeyEvent.KEYCODE_BUTTON_SELECT:

	    			// Keys that do not come from the soft keyboard ask the activity to enable its
	    			// overlay; onTouch turns it off again.
	    			if ((event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) == 0)
	    				this.activity.setOverlayEnabled(true);

	            break;

	        case KeyEvent.KEYCODE_DPAD_CENTER:

	        	// These two scan codes are consumed on DPAD_CENTER without being forwarded.
	        	if ((event.getScanCode() == 301) || (event.getScanCode() == 302))
	        		return true;

	    			if ((event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) == 0)
	    				this.activity.setOverlayEnabled(true);

	            break;

	        case KeyEvent.KEYCODE_MENU:
	        {
	        	// MENU is only consumed for scan code 288 and never passed on

        		return (event.getScanCode() == 288);
	        }

	        default:
	        	break;
		}

		// A release sets the sign bit, so DPAD_UP (19) released is sent as 19 | 0x80000000 and
		// pressed as plain 19. tamperCode >> 2 is ORed in as well, which adds no bits while
		// tamperCode is below 4.
		this.jniHandleKey(keyCode | (event.getAction() == KeyEvent.ACTION_UP ? Integer.MIN_VALUE : 0) | (this.activity.tamperCode >> 2));
		
        return true;
	}

	@Override
	public void onKeyEvent(final com.bda.controller.KeyEvent event) {		
		// Controller key events go through onKey as plain KeyEvents with a null view, so remapping
		// and the overlay rule apply to them too.
		this.onKey(null, event.getKeyCode(), new KeyEvent(event.getAction(), event.getKeyCode()));
	}

	@Override
	public void onMotionEvent(final com.bda.controller.MotionEvent event) {	
		
		// Same mask as handleHatMotion but without hat axes; it shares lastHatState with that
		// method.
		final int state = axisBits(event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y)) |
		   	      		  axisBits(event.getAxisValue(MotionEvent.AXIS_Z), event.getAxisValue(MotionEvent.AXIS_RZ)) |	   
						  ((event.getAxisValue(MotionEvent.AXIS_LTRIGGER) >= 0.25f) ? (0x1<<6) : 0) |
						  ((event.getAxisValue(MotionEvent.AXIS_RTRIGGER) >= 0.25f) ? (0x1<<7) : 0);
		
		applyButtonChanges(state, this.lastHatState);
		this.lastHatState = state;
	}

	@Override
	public void onSensorChanged(final SensorEvent event) {

		// The row is chosen by display rotation. Columns 0 and 1 are signs, and columns 2 and 3
		// are the value indices for the first and second tilt outputs; the third output is always
		// values[2]. Rotation 0 gives (values[0], -values[1]), and rotation 1 gives (-values[1],
		// -values[0]).
		final int [][] axis = {
				{ 1, -1, 0, 1 },
				{ -1, -1, 1, 0 },
				{ -1, 1, 0, 1 },
				{ 1, 1, 1, 0 }
		};
		
		if (event.sensor.getType() == Sensor.TYPE_LIGHT)
			jniHandleLight((int)((255.0 * event.values[0]) / event.sensor.getMaximumRange()));

		else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			jniHandleTilt(1.0 * axis[rotation][0] * event.values[axis[rotation][2]],
						  axis[rotation][1] * event.values[axis[rotation][3]],
						  event.values[2]);
		}
	}

	@Override
	public void onStateEvent(final StateEvent event) {

		// State 1 is the connection state, action 1 means connected
		if (event.getState() == StateEvent.STATE_CONNECTION) {

			final boolean connected = (event.getAction() == StateEvent.ACTION_CONNECTED);
			// The overlay follows the connection state.
			this.activity.setOverlayEnabled(connected);
			if (connected)
				this.showToast = true;

			if (this.showToast)
				Toast.makeText(this.activity, this.activity.getString(connected ? R.string.controller_connected : R.string.controller_disconnected), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
    public boolean onTouch(final View v, final MotionEvent event) {

		final int count = event.getPointerCount();

		// Any touch turns the overlay off.
		this.activity.setOverlayEnabled(false);
		
		// The gesture detector sees every event first, so onFling can react to vertical swipes.
		this.gestureDetector.onTouchEvent(event);
		
		// While all three license fields on the activity are null, each touch adds 2 here and 3
		// below, 5 per event. The activity finishes once tamperCode passes 77 or 113.
		if ((this.activity.pendingLicenseCheck == null) && (this.activity.licenseFallback == null) && (this.activity.licenseCheck == null))
			this.activity.tamperCode += 2;

		final int numFingers = (count > this.pointerIds.length) ? this.pointerIds.length : count;

		if (this.activity.tamperCode > 77)
			this.activity.finish();

		for (int i=0; i<numFingers; i++) {

			this.pointerIds[i] = event.getPointerId(i);
			// Coordinates are shifted by tamperCode >> 2, which is zero while tamperCode is below
			// 4.
			this.touchX[i] = (event.getX(i) - (this.activity.tamperCode >> 2));
			this.touchY[i] = (event.getY(i) - (this.activity.tamperCode >> 2));
		}
		
		if ((this.activity.licenseFallback == null) && (this.activity.pendingLicenseCheck == null) && (this.activity.licenseCheck == null))
			this.activity.tamperCode += 3;

		// The raw action is passed on, including any pointer-index bits; native code reads only
		// the first numFingers slots of each array.
		this.jniHandleTouch(event.getAction(), numFingers, this.pointerIds, this.touchX, this.touchY);

		if (this.activity.tamperCode > 113)
			this.activity.finish();

		return true;
	}

}
