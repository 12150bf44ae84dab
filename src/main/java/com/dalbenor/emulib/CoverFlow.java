/*
 * Browses the files of a folder given by a VIEW intent as a cover gallery and maps game controller
 * input onto it. onCreate lists the accepted non-folder files and closes at once if there are
 * none. Otherwise it builds a CoverFlowGallery backed by CoverFlowAdapter, starting at the middle
 * entry. Face buttons and Start act as Enter, and Select closes. Optional iCade mapping rewrites
 * keys first. Key events from the com.bda.controller library are rebuilt as platform key events
 * and dispatched.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CoverFlow extends Activity implements ControllerListener {
	AppHelper utils;
	private String gamePath;
	private boolean cfgIcade;
	private boolean hasWoS;
	private Controller controller;
	private boolean eventShown;

	long lastTime;
	boolean showRealNames;
	CoverFlowAdapter adapter;
	private CoverFlowGallery gallery;
	FrameLayout container;

	// Describes a file by its size and modification date, or as a folder
	static String getFileInfo(String path) {
		File file = new File(path);
		String info;

		if(file.isDirectory()) info = "Folder";
		else {
			long size = file.length();
			// Sizes of at least 1048576 bytes show in MB and sizes above 1024 in kB, so 1572864
			// gives "1.50MB", 2048 gives "2.00kB" and exactly 1024 gives "1024 bytes"; the date
			// follows in the default locale's format.
			info = (size >= 1048576L ? String.format("%.2f", size / 1024.0 / 1024.0) + "MB"
				: size > 1024L ? String.format("%.2f", size / 1024.0) + "kB"
				: String.format("%d", size) + " bytes")
				+ " (" + DateFormat.getDateInstance().format(new Date(file.lastModified())) + ")";
		}

		return info;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		utils = new AppHelper(this);
		setResult(RESULT_CANCELED);

		// Started here and exited in onDestroy; onPause and onResume forward to it in between.
		controller = Controller.getInstance(this);
		eventShown = false;
		controller.init();
		controller.setListener(this, new Handler());

		Intent intent = getIntent();
		String action = intent.getAction();	
		gamePath = action.equals(Intent.ACTION_VIEW) ? intent.getData().getPath() : null;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to the current time when nothing is stored.
		lastTime = prefs.getLong("LastTime", System.currentTimeMillis());
		showRealNames = prefs.getBoolean("ShowRealNames", true);
		cfgIcade = prefs.getBoolean("CfgICADE", false);

		// Reads hasWoS from manifest meta-data; any failure, including a missing meta-data bundle,
		// leaves it false and hides that menu item.
		try {
			PackageManager pm = getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			pm.getPackageInfo(getPackageName(), 0);
			hasWoS = ai.metaData.getBoolean("hasWoS");
		} catch(Exception ex) { hasWoS = false; }

		setTitle(utils.appName + " | Browsing " + gamePath);
		File dir = new File(gamePath);
		ArrayList fileList = new ArrayList();

		try {
			java.io.FileFilter filt = new PngFileFilter(this);
			// Only files passing PngFileFilter are kept and folders are skipped; a listing error
			// leaves the list empty, which closes the screen below.
			for(File f : dir.listFiles(filt)) if(!f.isDirectory()) fileList.add(f.getPath());
		} catch(Exception e) {
			Toast.makeText(this, "Failed listing " + dir.getName() + ": " + e.toString(),
				Toast.LENGTH_SHORT).show();
		}

		if(fileList.isEmpty()) finish();
		else {
			container = (FrameLayout)FrameLayout.inflate(this, R.layout.cover_flow, null);
			gallery = new CoverFlowGallery(this, this);

			adapter = new CoverFlowAdapter(this, this, fileList);
			gallery.setOnItemClickListener(new CoverItemClickListener(this));
			gallery.setOnItemSelectedListener(new CoverFlowSelectionListener(this, fileList));
			gallery.setAdapter(adapter);
			gallery.setSpacing(75);
			// Starts in the middle, e.g. index 3 of 7 files.
			gallery.setSelection(fileList.size() / 2, true);
			gallery.setAnimationDuration(1000);

			gallery.setFocusableInTouchMode(true);
			gallery.setFocusable(true);
			container.addView(gallery, 0);
			setContentView(container);
			gallery.requestFocus();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.cover_flow_menu, menu);
		if(!hasWoS) menu.findItem(R.id.worldOfSpectrum).setVisible(false);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(controller != null) {
			controller.exit();
		}

		utils.stopTracking();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean done = true;

		// With iCade on, a key mapped to null is swallowed and one mapped to another code is
		// dispatched anew, so only unchanged keys reach the switch.
		if(cfgIcade) {
			event = InputHandler.mapKeyEvent(event);
			if(event == null) return done;
			else if(event.getKeyCode() != keyCode) {
				dispatchKeyEvent(event);
				return done;
			}
		}

		switch(keyCode) {
			case KeyEvent.KEYCODE_BUTTON_A:
			case KeyEvent.KEYCODE_BUTTON_B:
			case KeyEvent.KEYCODE_BUTTON_X:
			case KeyEvent.KEYCODE_BUTTON_Y:
			case KeyEvent.KEYCODE_BUTTON_START:
				dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_ENTER));
				break;

			// Select closes on key down only; onKeyUp leaves it to default handling.
			case KeyEvent.KEYCODE_BUTTON_SELECT:
				finish();
				break;

			default:
				done = super.onKeyDown(keyCode, event);
				break;
		}

		return done;
	}

	@Override
	public void onKeyEvent(com.bda.controller.KeyEvent event) {
		// Controller keys become platform key events, so they take the same dispatch path as
		// device keys.
		dispatchKeyEvent(new KeyEvent(event.getAction(), event.getKeyCode()));
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean done = true;

		if(cfgIcade) {
			event = InputHandler.mapKeyEvent(event);
			if(event == null) return done;
			else if(event.getKeyCode() != keyCode) {
				dispatchKeyEvent(event);
				return done;
			}
		}

		switch(keyCode) {
			case KeyEvent.KEYCODE_BUTTON_A:
			case KeyEvent.KEYCODE_BUTTON_B:
			case KeyEvent.KEYCODE_BUTTON_X:
			case KeyEvent.KEYCODE_BUTTON_Y:
			case KeyEvent.KEYCODE_BUTTON_START:
				dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_ENTER));
				break;

			default:
				done = super.onKeyUp(keyCode, event);
				break;
		}

		return done;	
	}

	@Override
	public void onMotionEvent(MotionEvent event) {}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = true;
		int itemId = item.getItemId();

		if(itemId == R.id.faq) {
			utils.openFaq();
		}
		else if(itemId == R.id.share) {
			utils.logEvent("AppShare");
			utils.shareNews(null, null, null);
		}
		else if(itemId == R.id.quit) {
			finish();
		}
		else if(itemId == R.id.worldOfSpectrum) {
			// The class is looked up by name at run time; if it is absent or starting fails, the
			// exception is ignored and nothing happens.
			try {
				Class wosClass = Class.forName("com.dalbenor.emulib.WorldOfSpectrum");
				Intent wos = new Intent(Intent.ACTION_MAIN, null, getBaseContext(), wosClass);
				startActivity(wos);
				utils.logEvent("WoS");
			} catch(Exception e) {}
		}
		else {
			done = false;	
		}

		return done;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(controller != null) controller.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(controller != null) controller.onResume();
	}	

	@Override
	public void onStateEvent(StateEvent event) {
		// A toast appears only once a connection has been seen, so a disconnect before any connect
		// stays silent while later ones are announced.
		if(event.getState() == StateEvent.STATE_CONNECTION) {		
			if(event.getAction() == StateEvent.ACTION_CONNECTED) {
				eventShown = true;
			}

			if(eventShown) Toast.makeText(this, getString(event.getAction() == StateEvent.ACTION_CONNECTED ? R.string.controller_connected : R.string.controller_disconnected), Toast.LENGTH_SHORT).show();
		}
	}
}
