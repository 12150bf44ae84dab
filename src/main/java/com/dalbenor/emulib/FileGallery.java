/*
 * Shows a cover-flow gallery of the files in the folder named by an ACTION_VIEW intent. It keeps
 * only plain files that GameFileFilter accepts and that have a ".png" or ".box" cover resolved
 * through AppHelper. Preferences loaded in onCreate control the display and how input is remapped.
 * Keyboard keys, and Controller key events converted to platform events, pass through the optional
 * iCade and Wiimote mapping in onKeyDown and onKeyUp, where gamepad buttons become Enter presses.
 * The Controller follows the activity's pause, resume and destroy calls, and the activity finishes
 * at once when there is no path or no file qualifies.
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
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FileGallery extends Activity implements ControllerListener {
    /**
     * Set from the CfgICADE preference; when true, every key press and release first goes through
     * InputHandler.mapKeyEvent.
     */
    private boolean icadeEnabled;

    private String filePath;
    GalleryAdapter adapter;
    boolean showBAFirst;
    boolean showRealNames;
    long lastTime;
    FrameLayout container;
    private CoverFlowGallery gallery;
    /**
     * Read from the "hasWoS" application meta-data; when false, the worldOfSpectrum menu entry is
     * hidden.
     */
    private boolean hasWoS;
    private Controller controller;
    /**
     * Stays false until a Controller connects, so a disconnect reported before any connect shows
     * no toast.
     */
    private boolean wasActive;
    private boolean wmoteEnabled;
    AppHelper storage;

    /* Describes a file as its size and modification date, or as a folder */
    static String getFileInfo(String path) {
        // A folder is described only as "Folder"; for a file, the size unit is picked from its
        // length and the default-locale date is appended.
        File file = new File(path);
        String info;
        if (file.isDirectory()) {
            info = "Folder";
        } else {
            long length = file.length();
            // 1048576 bytes or more gives megabytes, more than 1024 gives kilobytes, anything else
            // a byte count. For example, 1536 gives "1.50kB", while exactly 1024 still gives "1024
            // bytes" because the kB test is strict.
            info = (length >= 1048576L ? String.format("%.2f", length / 1024.0 / 1024.0) + "MB"
                    : length > 1024L ? String.format("%.2f", length / 1024.0) + "kB"
                    : String.format("%d", length) + " bytes") + " ("
                    + DateFormat.getDateInstance().format(new Date(file.lastModified())) + ")";
        }
        return info;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        storage = new AppHelper(this);
        // Set before any early finish, so every exit path reports a cancelled result unless
        // something sets another one later.
        setResult(Activity.RESULT_CANCELED);
        controller = Controller.getInstance(this);
        wasActive = false;
        controller.init();
        // A Handler created here on the UI thread binds to its looper, so Controller callbacks
        // arrive on the UI thread.
        controller.setListener(this, new Handler());

        Intent callingIntent = getIntent();

        // Only an ACTION_VIEW intent supplies the folder to browse; for any other action filePath
        // stays null and the activity closes at once with the cancelled result.
        filePath = Intent.ACTION_VIEW.equals(callingIntent.getAction()) ? callingIntent.getData().getPath() : null;
        if (filePath == null) {
            finish();
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        lastTime = settings.getLong("LastTime", System.currentTimeMillis());
        showRealNames = settings.getBoolean("ShowRealNames", true);
        showBAFirst = settings.getBoolean("ShowBAFirst", false);
        icadeEnabled = settings.getBoolean("CfgICADE", false);
        wmoteEnabled = settings.getBoolean("CfgWMOTE", false);

        // Any failure, including an app without meta-data, leaves hasWoS false.
        try {
            PackageManager manager = this.getPackageManager();
            ApplicationInfo info = manager.getApplicationInfo(
                    this.getPackageName(), PackageManager.GET_META_DATA);
            manager.getPackageInfo(this.getPackageName(), 0);
            hasWoS = info.metaData.getBoolean("hasWoS");
        } catch (Exception e) {
            hasWoS = false;
        }

        setTitle(storage.appName + " | Browsing " + filePath);

        ArrayList<String> list = new ArrayList<String>();
        File location = new File(filePath);
        GameFileFilter filesFilter = new GameFileFilter();
        try {
            // listFiles returns null when the path is not a readable folder; iterating over it
            // then throws, and the catch turns that into a toast.
            for (File file : location.listFiles(filesFilter)) {
                // Folders are skipped here even if the filter accepts them.
                if(file.isDirectory()) continue;
                String thisPath = file.getAbsolutePath();
                // Only list files that have a cover image
                if(storage.resolveFile(thisPath + ".png").exists() || storage.resolveFile(thisPath + ".box").exists())
                    list.add(thisPath);
            }
        } catch (Exception e) {
            Toast.makeText(this, "Failed listing " + location.getName() + ": " + e.toString(), Toast.LENGTH_SHORT).show();
        }

        // With nothing listed, the activity closes, possibly right after the failure toast.
        if(list.isEmpty()) {
            finish();
        } else {
            container = (FrameLayout)FrameLayout.inflate(this, R.layout.cover_flow, null);
            gallery = new CoverFlowGallery(this, this);

            adapter = new GalleryAdapter(this, this, list);
            gallery.setOnItemClickListener(new GalleryClickListener(this));
            gallery.setOnItemSelectedListener(new GallerySelectionListener(this, list));
            gallery.setAdapter(adapter);

            gallery.setSpacing(75);
            // Starts in the middle of the list. For example, 5 files select index 2 and 4 files
            // select index 2.
            gallery.setSelection(list.size() / 2, true);
            gallery.setAnimationDuration(1000);
            gallery.setFocusableInTouchMode(true);
            gallery.setFocusable(true);
            // Index 0 puts the gallery beneath any views already in the inflated cover_flow
            // layout.
            container.addView(gallery, 0);
            setContentView(container);
            gallery.requestFocus();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cover_flow_menu, menu);
        if(!hasWoS)menu.findItem(R.id.worldOfSpectrum).setVisible(false);
        return true;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(controller != null)controller.exit();
        storage.stopTracking();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A null mapping means the key is swallowed. A different key code is sent back through
        // dispatch as a new event, and the original is consumed. An unchanged code falls through
        // to the handling below.
        if(icadeEnabled) {
            event = InputHandler.mapKeyEvent(event);
            if(event == null) return true;
            if(event.getKeyCode() != keyCode) {
                dispatchKeyEvent(event);
                return true;
            }
        }
        if(wmoteEnabled) {
            event = InputHandler.translateWiimote(event);
            if(event.getKeyCode() != keyCode) {
                dispatchKeyEvent(event);
                return true;
            }
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                // Select closes the browser on press only; onKeyUp passes the release on to the
                // default handling.
                finish();
                break;
            // Gamepad buttons act as Enter
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_Y:
                // The new Enter event keeps the original action, so a press and its matching
                // release in onKeyUp give the gallery a full Enter key cycle.
                dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_ENTER));
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public void onKeyEvent(com.bda.controller.KeyEvent event) {
        // Controller keys are rebuilt as platform KeyEvents with the same action and code, so they
        // go through the same mapping and button handling as hardware keys.
        dispatchKeyEvent(new KeyEvent(event.getAction(), event.getKeyCode()));
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(icadeEnabled) {
            event = InputHandler.mapKeyEvent(event);
            if(event == null) return true;
            if(event.getKeyCode() != keyCode) {
                dispatchKeyEvent(event);
                return true;
            }
        }
        if(wmoteEnabled) {
            event = InputHandler.translateWiimote(event);
            if(event.getKeyCode() != keyCode) {
                dispatchKeyEvent(event);
                return true;
            }
        }
        switch (keyCode) {
            // Gamepad buttons act as Enter
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_Y:
                dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_ENTER));
                break;
            default:
                return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    /**
     * Analog motion from the Controller is ignored, so navigation relies on key events alone.
     */
    @Override
    public void onMotionEvent(MotionEvent event) {
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.faq) {
            storage.openFaq();
        } else if (id == R.id.share) {
            storage.logEvent("AppShare");
            storage.shareNews(null, null, null);
        } else if (id == R.id.quit) {
            finish();
        } else if (id == R.id.worldOfSpectrum) {
            try {
                // The activity class is looked up by name. If it cannot be found or started, the
                // exception is swallowed and nothing happens, and the event is logged only after a
                // successful start.
                Class<?> wos = Class.forName("com.dalbenor.emulib.WorldOfSpectrum");
                Intent i = new Intent(Intent.ACTION_MAIN, null, this.getBaseContext(), wos);
                startActivity(i); storage.logEvent("WoS");
            } catch (Exception e) {

            }
        } else {
            // Returning false for unknown items lets the framework continue its own handling.
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(controller != null)controller.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(controller != null)controller.onResume();
    }

    @Override
    public void onStateEvent(StateEvent event) {
        if (event.getState() == StateEvent.STATE_CONNECTION) {
            if (event.getAction() == StateEvent.ACTION_CONNECTED) {
                wasActive = true;
            }
            // After the first connect, both connects and disconnects are announced.
            if(wasActive)Toast.makeText(this, this.getString(event.getAction() == StateEvent.ACTION_CONNECTED ? R.string.controller_connected : R.string.controller_disconnected), Toast.LENGTH_SHORT).show();
        }
    }
}
