/*
 * Hosts a native emulator core inside one Android activity: it loads a ROM path into native code,
 * turns user preferences into text commands for the core, draws frames and a touch-control
 * overlay, and pauses and saves with the activity lifecycle. onCreate builds the helper, input
 * handler, views and license checker, applies settings and starts the native side. After that, a
 * FrameTimer and a Handler request frames, and each frame goes through drawFrame to the native
 * renderer. Preferences are re-read by applySettings after the settings screen returns, and child
 * activities report back through onActivityResult by request code. Three LicenseChecker fields
 * hold one checker object between them, and several entry points finish the activity once all
 * three are null.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MainActivity extends Activity implements LicenseCheckerCallback {
    @Override
    public final void a(com.android.vending.licensing.m policyResponse) {
        // Moves the still-pending checker into one of the two other holders, chosen by bit 2 of
        // the start time. For example, startTime 12345 has (12345 & 4) == 0, so it lands in
        // licenseFallback. Either way one holder stays non-null, so the all-null gates in
        // applySettings, onActivityResult and onOptionsItemSelected do not fire.
        if (pendingLicenseCheck != null) {
            if ((startTime & 4L) == 0L) {
                licenseFallback = pendingLicenseCheck;
            } else {
                licenseCheck = pendingLicenseCheck;
            }
        }
        // Logs the policy response with the app version, and the milliseconds since onCreate as
        // the event value.
        helper.logEventWithValue("LicenseERROR " + policyResponse + " (" + helper.versionName + ")", SystemClock.elapsedRealtime() - startTime);
        pendingLicenseCheck = null;
    }

    @Override
    public final void a() {
        // Same hand-off as the error callback, but keyed on bit 0 of startTime. With 12345 that
        // bit is 1, so the checker goes to licenseFallback.
        if (pendingLicenseCheck != null) {
            if ((startTime & 1L) == 0L) {
                licenseCheck = pendingLicenseCheck;
            } else {
                licenseFallback = pendingLicenseCheck;
            }
        }
        helper.logEventWithValue("LicenseOK", SystemClock.elapsedRealtime() - startTime);
        pendingLicenseCheck = null;
    }

    @Override
    public final void b() {
        // Clearing all three holders makes the next gated call reach checkLicenseFailed, which
        // opens the store page and finishes.
        licenseCheck = null;
        licenseFallback = null;
        pendingLicenseCheck = null;
    }

    private void applyOverlay(int width, int height, int alphaPercent) {
        // A 0×0 size means there is no overlay bitmap yet, so nothing is done. setOverlayEnabled
        // and onCreate rely on this before rootLayout has a size.
        if (width > 0 || height > 0) {
            // With auto-hide on, an enabled overlay (for example on a device without a
            // touchscreen) is drawn fully transparent.
            if (this.autoHide && this.overlayEnabled) {
                alphaPercent = 0;
            }
            LayerDrawable layer = (LayerDrawable)this.rootLayout.getForeground();
            if (layer != null) {
                layer.setBounds(new Rect(0, 0, width, height));
                AppHelper.resetAll(this.overlays);
                // Any non-zero alpha, including the cue mode value -1, turns pen cues on in the
                // core. Only 0 turns them off.
                this.handleNatively((alphaPercent != 0 ? "+" : "-") + "pencues");
                // The overlays array is scanned up to its first null entry, so it must always end
                // with a null slot.
                for (int i = 0; this.overlays[i] != null; i++) {
                    // Each button's name, offsets and size go to the core as "+ovr_name=x,y,w,h".
                    // In cue mode (negative alpha) the prefix is "-".
                    this.handleNatively((alphaPercent < 0 ? "-" : "+") + "ovr_" + this.overlays[i].name + "=" + this.overlays[i].getOffsetX() + "," + this.overlays[i].getOffsetY() +
                        "," + this.overlays[i].width + "," + this.overlays[i].height);
                }
                // The overlay bitmap is rebuilt only when the target size changes, and the old one
                // is recycled first to free its pixel memory.
                if ((this.overlayBitmap == null) || (this.overlayBitmap.getWidth() != width) || (this.overlayBitmap.getHeight() != height)) {
                    if (this.overlayBitmap != null) {
                        this.overlayBitmap.recycle();
                        this.overlayBitmap = null;
                    }
                    try {
                        // If allocation throws, the exception is swallowed and overlayBitmap stays
                        // null. Later size lookups then yield 0×0 and later drawFrame calls pass
                        // null to jniDrawOverlay.
                        this.overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        if (this.overlayBitmap != null)
                            this.jniDrawOverlay(this.overlayBitmap, true);
                    }
                    catch (Exception localException) {
                    }
                }
                int alpha = 0;
                if (alphaPercent > 0) {
                    // Converts the percentage to an 8-bit alpha. For example, 40 gives 255*40/100
                    // = 102. Zero and the negative cue value leave alpha at 0 and hide every
                    // layer.
                    alpha = 255 * alphaPercent / 100;
                }
                for (int i = 0; i < layer.getNumberOfLayers(); i++) {
                    layer.getDrawable(i).setAlpha(alpha);
                    layer.getDrawable(i).setVisible(alphaPercent > 0, false);
                }
                // Forces the foreground layers to redraw with their new alpha and visibility.
                this.rootLayout.invalidate();
            }
        }
    }

    private void setRomPath(String romPath) {
        // Before switching ROMs, the current one gets its freeze, export and screenshot written
        // through prepareSave.
        if (!this.romPath.equals("")) {
            this.prepareSave(this.romPath);
        }
        this.romPath = (romPath != null ? romPath : "");
        if (!this.romPath.equals("")) {
            File rpFile = new File(this.romPath);
            File parentFile = rpFile.getParentFile();
            boolean parentExists = (parentFile != null) && parentFile.exists();
            // A parent directory that does not exist counts as writable. Only an existing,
            // read-only directory sends the .frz and .png files to helper.storageDir.
            boolean parentWritable = !parentExists || parentFile.canWrite();
            String basePath = !parentWritable ? (this.helper.storageDir + "/" + rpFile.getName()) : this.romPath;
            this.stateFilePath = basePath + ".frz";
            this.screenshotPath = basePath + ".png";
            // The .sta and .cht names always replace the extension of the ROM path itself, not the
            // redirected base path, so these two files stay beside the ROM. For example,
            // /x/game.gba becomes /x/game.sta, and a name without an extension such as /x/game
            // becomes /x/game.sta by appending.
            this.saveStatePath = (basePath.matches("^.*\\.[^/\\.]*$") ? this.romPath.replaceAll("\\.[^/\\.]*$", ".sta") : this.romPath + ".sta");
            this.cheatFilePath = (basePath.matches("^.*\\.[^/\\.]*$") ? this.romPath.replaceAll("\\.[^/\\.]*$", ".cht") : this.romPath + ".cht");
            // A bare path, with no '+', '-' or '!' prefix, is how the core is told to load a ROM.
            this.handleNatively(this.romPath);
            if (this.tickRtc)
                this.handleNatively("!tickrtc");
        } else {
            // With no ROM, every per-game file is named after the package inside
            // helper.storageDir, and the core is reset instead of loading.
            this.stateFilePath = (this.helper.storageDir + "/" + getPackageName() + ".frz");
            this.screenshotPath = (this.helper.storageDir + "/" + getPackageName() + ".png");
            this.saveStatePath = (this.helper.storageDir + "/" + getPackageName() + ".sta");
            this.cheatFilePath = (this.helper.storageDir + "/" + getPackageName() + ".cht");
            this.handleNatively("!reset");
        }
    }

    private void setNetConnected(boolean enable, String addr) {
        // The logged value is how long the previous connected or disconnected state lasted. The
        // timestamp is then restarted.
        this.helper.logEventWithValue(enable ? "NetConnect" : "NetClose", SystemClock.elapsedRealtime() - this.netToggleTime);
        this.netToggleTime = SystemClock.elapsedRealtime();
        this.netConnected = enable;
        // The menu check mark is kept in sync only after onCreateOptionsMenu has stored the menu.
        if (this.optionsMenu != null) {
            MenuItem menuItem = this.optionsMenu.findItem(R.id.menuNetPlay);
            if (menuItem != null) {
                menuItem.setChecked(this.netConnected);
            }
        }
        if (!enable) {
            this.handleNatively("-connect");
        } else {
            // All whitespace is stripped from the address. For example, " my host " becomes
            // "myhost" and the command is "+connect=myhost", while a null or blank address sends
            // plain "+connect".
            String normalizedAddr = addr != null ? addr.replaceAll("\\s*", "") : "";
            this.handleNatively("+connect" + (normalizedAddr.equals("") ? "" : "=" + normalizedAddr));
        }
    }

    private void setPaused(boolean paused) {
        // Pausing stops audio, then the core, then the frame timer, and resuming runs the reverse
        // order. This way audio never runs while the core is paused.
        if (paused) {
            if (this.audioThread != null) {
                this.audioThread.pause(true);
            }
            this.jniPause(true);
            this.emuTimer.cancelTask();
        } else {
            this.emuTimer.startTask();
            this.jniPause(false);
            if (this.audioThread != null) {
                this.audioThread.pause(false);
            }
        }
    }

    boolean saveScreenshot(String filename) {
        boolean success = true;
        try {
            // Renders into a fixed 320×300 buffer. With force and fill set, the native call
            // returns the used picture size packed as width in the low 16 bits and height in the
            // high 16 bits.
            Bitmap screenshot = Bitmap.createBitmap(320, 300, Bitmap.Config.RGB_565);
            int aspectRaw = jniHandleDraw(screenshot, true, true);
            int aspectW = aspectRaw & 0xffff;
            int aspectH = aspectRaw >> 16;
            if (aspectW > 0 && aspectH > 0) {
                // Crops the centred picture. For example, a result of (160<<16)|240 gives 240×160
                // taken from offset (40, 70).
                Bitmap cropped = Bitmap.createBitmap(screenshot, (320 - aspectW) / 2, (300 - aspectH) / 2, aspectW, aspectH);
                try {
                    FileOutputStream out = new FileOutputStream(filename, false);
                    // The quality argument has no effect for PNG, which is always lossless.
                    cropped.compress(Bitmap.CompressFormat.PNG, 0, out);
                    out.close();
                } catch (FileNotFoundException fnf) {
                    // If the requested path cannot be opened, the same file is retried at the
                    // location helper.getStoragePath gives for it.
                    FileOutputStream outAlt = new FileOutputStream(helper.getStoragePath(filename), false);
                    cropped.compress(Bitmap.CompressFormat.PNG, 0, outAlt);
                    outAlt.close();
                }
                cropped.recycle();
            }
            screenshot.recycle();
        } catch (Exception ex) {
            success = false;
        }
        return success;
    }

    private LayerItem[] loadOverlays(int resourceId) {
        LayerItem[] parsedOverlays;
        // Returns the current overlay list unchanged when asked for the resource last recorded in
        // lastOverlayRes.
        if (resourceId == this.lastOverlayRes) {
            parsedOverlays = this.overlays;
        } else {
            // mutate() gives this drawable its own state, so alpha and visibility changes in
            // applyOverlay do not leak into other users of the same resource.
            LayerDrawable layer = (LayerDrawable)getResources().getDrawable(resourceId).getConstantState().newDrawable(getResources()).mutate();
            this.rootLayout.setForeground(layer);
            if (this.overlayBitmap != null) {
                // Bounds follow the existing overlay bitmap if there is one, otherwise the full
                // display size, so button positions can be computed before the first resize.
                layer.setBounds(new Rect(0, 0, this.overlayBitmap.getWidth(), this.overlayBitmap.getHeight()));
            } else {
                Display display = getWindowManager().getDefaultDisplay();
                layer.setBounds(new Rect(0, 0, display.getWidth(), display.getHeight()));
            }
            // The button list comes from the layers of the new foreground, in the null-terminated
            // form that applyOverlay and applySettings iterate.
            parsedOverlays = AppHelper.createButtons(layer);
        }
        return parsedOverlays;
    }

    private void setRenderMode(boolean useGl) {
        // Rebuilds the view stack from scratch. A new GLESView is created on every call in GL
        // mode, and the old one is dropped.
        this.rootLayout.removeAllViews();
        this.glesView = null;
        if (!useGl) {
            this.rootLayout.addView(this.mainView);
            this.mainView.bringToFront();
        } else {
            this.glesView = new GLESView(this);
            this.rootLayout.addView(this.glesView);
            this.glesView.setOnKeyListener(this.inputHandler);
            this.glesView.bringToFront();
        }
        // The touch pad is added last and brought to the front so it always sits above whichever
        // emulator view is active.
        this.rootLayout.addView(this.touchPad);
        this.touchPad.bringToFront();
        // Focus returns to the root layout so key events keep reaching the input handler after the
        // views are replaced.
        this.rootLayout.requestFocus();
    }

    private boolean prepareSave(String romPath) {
        boolean success = false;
        // An empty path saves nothing and reports false. prepareSave is also called from onPause,
        // where no ROM may be loaded.
        if (!romPath.equals("")) {
            if (this.makeSta) {
                this.handleNatively("!freeze");
            }
            if (this.makeVba) {
                this.handleNatively("!exportvba");
            }
            // The screenshot goes to romPath + ".png", not to screenshotPath. It decides success
            // only when PNG saving is enabled.
            if (!this.makePng || saveScreenshot(romPath + ".png")) {
                success = true;
            }
        }
        return success;
    }

    private void applySettings() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String pkgName = getPackageName();
        this.tiltJoy = preferences.getBoolean("CfgTILTJOY", false);
        this.useGles = preferences.getBoolean("CfgGLES", false);
        this.useSles = preferences.getBoolean("CfgSLES", false);
        this.makePng = preferences.getBoolean("CfgMakePNG", true);
        this.makeSta = preferences.getBoolean("CfgMakeSTA", true);
        this.makeVba = preferences.getBoolean("CfgMakeVBA", false);
        this.tickRtc = preferences.getBoolean("CfgTickRTC", false);
        this.screenOn = preferences.getBoolean("CfgScreenON", false);
        this.hideBar = preferences.getBoolean("CfgHideBar", false);
        this.autoHide = preferences.getBoolean("CfgAutoHide", true);
        this.doubleBackExit = preferences.getBoolean("CfgDoubleBACK", true);
        // Devices below Gingerbread always use the Java AudioThread path, whatever the stored
        // preference says.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            this.useSles = false;
        }
        String orientStr = preferences.getString("CfgOrientation", "auto");
        int orientation;
        // Tilt control and forced landscape lock the screen to whichever of landscape or portrait
        // is current now, so tilting the device cannot rotate the screen.
        if (this.tiltJoy || this.forceLandscape) {
            orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            // Any stored value other than landscape, portrait or auto leaves the orientation
            // unspecified.
            orientation = orientStr.equalsIgnoreCase("landscape")
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : orientStr.equalsIgnoreCase("portrait")
                    ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    : orientStr.equalsIgnoreCase("auto")
                        ? ActivityInfo.SCREEN_ORIENTATION_SENSOR
                        : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        this.setRequestedOrientation(orientation);
        this.rootLayout.setKeepScreenOn(this.screenOn);
        this.inputHandler.setFullscreen(!this.hideBar);
        this.setRenderMode(this.useGles);
        // Compares the main view's idleTicks counter with a fixed limit and finishes the activity
        // above it.
        if (this.mainView.idleTicks > 98) {
            finish();
        }
        this.touchPad.setSoundEnabled(preferences.getBoolean("CfgVKBDClick", true));
        int blindVal = 75;
        try {
            // The dead zone is stored as a percentage string. The default 75 becomes 0.75f, and
            // unparsable text keeps 75.
            blindVal = Integer.parseInt(preferences.getString("CfgBlindRadius", "75"));
        } catch (Exception ignored) {
        }
        this.inputHandler.setDeadzone(blindVal / 100.0f);
        try {
            this.vibroLevel = Integer.parseInt(preferences.getString("CfgVIBRO", "0"));
        } catch (Exception ignored) {
            this.vibroLevel = 0;
        }
        try {
            this.overlayScale = Integer.parseInt(preferences.getString("CfgOVRSCALE", "100"));
        } catch (Exception ignored) {
            this.overlayScale = 100;
        }
        String overlayAlphaStr = preferences.getString("CfgOVERLAY", "40");
        String overlayLayout = preferences.getString("CfgOVRSHAPE", "0");
        // Migrates old settings in which "invisible" or "cues" were stored as the overlay alpha.
        // They move to the shape key, the alpha resets to 40, and both are committed before use.
        if (overlayAlphaStr.equals("invisible") || overlayAlphaStr.equals("cues")) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("CfgOVRSHAPE", overlayAlphaStr);
            editor.putString("CfgOVERLAY", "40");
            editor.commit();
            overlayLayout = overlayAlphaStr;
            overlayAlphaStr = "40";
        }
        // overlayAlpha 0 hides the controls and -1 selects cue mode. In these two cases the
        // overlay set is not reloaded, and the one already loaded keeps its buttons.
        if (overlayLayout.equals("invisible")) {
            this.overlayAlpha = 0;
        } else if (overlayLayout.equals("cues")) {
            this.overlayAlpha = -1;
        } else {
            try {
                this.overlayAlpha = Integer.parseInt(overlayAlphaStr);
            } catch (Exception ignored) {
                this.overlayAlpha = 40;
            }
            int layoutIdx = 0;
            try {
                // An unparsable shape index falls back to 0, which selects overlay_shape0, as do
                // any values other than 1 to 3.
                layoutIdx = Integer.parseInt(overlayLayout);
            } catch (Exception ignored) {
            }
            this.overlays = this.loadOverlays(
                layoutIdx == 3 ? R.drawable.overlay_shape3
                    : layoutIdx == 2 ? R.drawable.overlay_shape2
                    : layoutIdx == 1 ? R.drawable.overlay_shape1
                    : R.drawable.overlay_shape0);
        }
        // Per-button positions and sizes saved under keys ending in the button name override the
        // defaults taken from the drawable.
        for (int i = 0; this.overlays[i] != null; i++) {
            this.overlays[i].offsetX = preferences.getInt("CfgBX_" + this.overlays[i].name, this.overlays[i].offsetX);
            this.overlays[i].offsetY = preferences.getInt("CfgBY_" + this.overlays[i].name, this.overlays[i].offsetY);
            this.overlays[i].width = preferences.getInt("CfgBW_" + this.overlays[i].name, this.overlays[i].width);
            this.overlays[i].height = preferences.getInt("CfgBH_" + this.overlays[i].name, this.overlays[i].height);
            // A negative offset anchors the button to the opposite edge. For example, offsetX -20
            // and offsetY 30 give RIGHT|TOP.
            this.overlays[i].gravity = (this.overlays[i].offsetX >= 0 ? Gravity.LEFT : Gravity.RIGHT) | (this.overlays[i].offsetY >= 0 ? Gravity.TOP : Gravity.BOTTOM);
        }
        AppHelper.setAllScales(this.overlays, this.overlayScale);
        LayerDrawable layerDrawable = (LayerDrawable)this.rootLayout.getForeground();
        if (layerDrawable != null) {
            layerDrawable.setBounds(new Rect(0, 0, 100, 100));
        }
        String scanType = preferences.getString("CfgScanlines", "none");
        // The '+' or '-' char concatenates as text because the right operand is a String, giving
        // commands such as "+tvlines". "raster" turns on both line types.
        this.handleNatively((scanType.equals("raster") || scanType.equals("horizontal") ? '+' : '-') + "tvlines");
        this.handleNatively((scanType.equals("raster") || scanType.equals("vertical") ? '+' : '-') + "lcdlines");
        this.handleNatively((this.useGles ? '+' : '-') + "gles");
        this.handleNatively((this.keyboardRes != 0 ? '+' : '-') + "extvkbd");
        this.handleNatively((preferences.getBoolean("CfgSCALE", true) ? '+' : '-') + "scale");
        this.handleNatively((preferences.getBoolean("CfgSOFTEN", false) ? '+' : '-') + "soften");
        this.handleNatively((preferences.getBoolean("CfgSAVECPU", true) ? '+' : '-') + "savecpu");
        this.handleNatively((preferences.getBoolean("CfgSYNC", true) ? '+' : '-') + "sync");
        this.handleNatively((preferences.getBoolean("CfgSHOWFPS", false) ? '+' : '-') + "showfps");
        this.handleNatively((preferences.getBoolean("CfgTILTJOY", false) ? '+' : '-') + "tiltjoy");
        this.handleNatively((preferences.getBoolean("CfgFULLJOY", false) ? '+' : '-') + "fulljoy");
        this.handleNatively((preferences.getBoolean("CfgPENJOY", true) ? '+' : '-') + "penjoy");
        this.handleNatively((preferences.getBoolean("CfgSTRETCH", false) ? '+' : '-') + "stretch");
        this.handleNatively((preferences.getBoolean("CfgFIXFFWD", false) ? '+' : '-') + "fixffwd");
        this.handleNatively((preferences.getBoolean("CfgVKBD", false) ? '+' : '-') + "vkbd");
        this.handleNatively((preferences.getBoolean("AutoFIREA", false) ? '+' : '-') + "autoa");
        this.handleNatively((preferences.getBoolean("AutoFIREB", false) ? '+' : '-') + "autob");
        this.handleNatively((preferences.getBoolean("AutoFIREL", false) ? '+' : '-') + "autol");
        this.handleNatively((preferences.getBoolean("AutoFIRER", false) ? '+' : '-') + "autor");
        this.handleNatively((preferences.getBoolean("AutoFIREX", false) ? '+' : '-') + "autox");
        this.handleNatively((preferences.getBoolean("AutoSTART", false) ? '+' : '-') + "autostart");
        this.handleNatively((preferences.getBoolean("AutoSELECT", false) ? '+' : '-') + "autoselect");
        // Without any of the three license checkers, applying settings ends in checkLicenseFailed.
        if (this.licenseCheck == null && this.pendingLicenseCheck == null && this.licenseFallback == null) {
            this.checkLicenseFailed();
        }
        // Key bindings are sent every time, even when empty, so a cleared binding also reaches the
        // core as "+name=".
        this.handleNatively("+left=" + preferences.getString("CfgLEFT", ""));
        this.handleNatively("+right=" + preferences.getString("CfgRIGHT", ""));
        this.handleNatively("+up=" + preferences.getString("CfgUP", ""));
        this.handleNatively("+down=" + preferences.getString("CfgDOWN", ""));
        this.handleNatively("+firea=" + preferences.getString("CfgFIREA", ""));
        this.handleNatively("+fireb=" + preferences.getString("CfgFIREB", ""));
        this.handleNatively("+firel=" + preferences.getString("CfgFIREL", ""));
        this.handleNatively("+firer=" + preferences.getString("CfgFIRER", ""));
        this.handleNatively("+start=" + preferences.getString("CfgSTART", ""));
        this.handleNatively("+select=" + preferences.getString("CfgSELECT", ""));
        this.handleNatively("+ffwd=" + preferences.getString("CfgFFWD", ""));
        this.handleNatively("+uleft=" + preferences.getString("CfgULEFT", ""));
        this.handleNatively("+uright=" + preferences.getString("CfgURIGHT", ""));
        this.handleNatively("+dleft=" + preferences.getString("CfgDLEFT", ""));
        this.handleNatively("+dright=" + preferences.getString("CfgDRIGHT", ""));
        this.handleNatively("!uperiod " + preferences.getString("CfgUPERIOD", "35"));
        this.handleNatively("!ffwd " + preferences.getString("CfgFFWDSpeed", "0"));
        // The MIDI log file is named after the ROM, or after the package when no ROM is loaded.
        // onDestroy resets this preference to false.
        this.handleNatively((preferences.getBoolean("CfgLogMIDI", false) ? '+' : '-') + "logmidi=" + (this.romPath.equals("") ? pkgName : this.romPath) + ".mid");
        // Package-specific options: one-shot choices such as model, video system or EEPROM size
        // are sent once and then reset to "0", so they are not applied again on the next call.
        if (pkgName.equals("com.dalbenor.vgba")) {
            String eePromStr = preferences.getString("CfgEEPROM14", "0");
            if (!eePromStr.equals("0")) {
                Toast.makeText(this, "Changing EEPROM to " + eePromStr + "bit. Emulation may restart.", Toast.LENGTH_LONG).show();
                this.handleNatively("!eeprom" + eePromStr);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("CfgEEPROM14", "0");
                editor.commit();
            }
        }
        if (pkgName.startsWith("com.dalbenor.speccy")) {
            String zxModel = preferences.getString("CfgZXModel", "0");
            if (!zxModel.equals("0")) {
                Toast.makeText(this, "Changing computer model. Emulation may restart.", Toast.LENGTH_LONG).show();
                this.handleNatively("!model " + zxModel);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("CfgZXModel", "0");
                editor.commit();
            }
            String zxColors = preferences.getString("CfgZXColors", "0");
            if (!zxColors.equals("0")) {
                this.handleNatively("!colors " + zxColors);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("CfgZXColors", "0");
                editor.commit();
            }
            // The input devices are OR-ed into one mask sent in decimal. With the defaults (Cursor
            // 0x20000, Fuller 0x80000, Kempston 0x10000) the command is "!input 720896".
            int inpMask = (preferences.getBoolean("CfgZXI_Cursor", true) ? 0x20000 : 0)
                | (preferences.getBoolean("CfgZXI_CursorCaps", false) ? 0x40000000 : 0)
                | (preferences.getBoolean("CfgZXI_IntII", false) ? 0x40000 : 0)
                | (preferences.getBoolean("CfgZXI_Fuller", true) ? 0x80000 : 0)
                | (preferences.getBoolean("CfgZXI_Kempston", true) ? 0x10000 : 0)
                | (preferences.getBoolean("CfgZXI_KMouse", false) ? 0x100000 : 0)
                | (preferences.getBoolean("CfgZXI_AMouse", false) ? 0x200000 : 0);
            this.handleNatively("!input " + inpMask);
        }
        if (pkgName.equals("com.dalbenor.mg")) {
            String smsModel = preferences.getString("CfgSMSModel", "0");
            if (!smsModel.equals("0")) {
                Toast.makeText(this, "Changing computer model. Emulation may restart.", Toast.LENGTH_LONG).show();
                this.handleNatively("!model " + smsModel);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("CfgSMSModel", "0");
                editor.commit();
            }
            // With the defaults only 0x200 is set, so the command is "!mode 512".
            int inpMask = (preferences.getBoolean("CfgMG_ShowAll", false) ? 0x4000 : 0)
                | (preferences.getBoolean("CfgMG_DelayVRAM", false) ? 0x100 : 0)
                | (preferences.getBoolean("CfgMG_OPLL", true) ? 0x200 : 0);
            this.handleNatively("!mode " + inpMask);
        }
        if (pkgName.startsWith("com.dalbenor.fmsx")) {
            String msxModel = preferences.getString("CfgMSXModel", "0");
            if (!msxModel.equals("0")) {
                Toast.makeText(this, "Changing computer model. Emulation may restart.", Toast.LENGTH_LONG).show();
                this.handleNatively("!model " + msxModel);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("CfgMSXModel", "0");
                editor.commit();
            }
            String msxInput = preferences.getString("CfgMSXInput", "16");
            this.handleNatively("!input " + msxInput);
            int mode = preferences.getBoolean("CfgMSX_ShowAll", false) ? 0x800000 : 0;
            this.handleNatively("!mode " + mode);
        }
        if (pkgName.startsWith("com.dalbenor.colem")) {
            String cvVideo = preferences.getString("CfgCVVideo", "0");
            if (!cvVideo.equals("0")) {
                Toast.makeText(this, "Changing ColecoVision video system. Emulation may restart.", Toast.LENGTH_LONG).show();
                this.handleNatively("!video " + cvVideo);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("CfgCVVideo", "0");
                editor.commit();
            }
            int mode = preferences.getBoolean("CfgCV_ShowAll", false) ? 0x800 : 0;
            this.handleNatively("!mode " + mode);
        }
        if (pkgName.equals("com.dalbenor.ines")) {
            String nesVideo = preferences.getString("CfgNESVideo", "0");
            if (!nesVideo.equals("0")) {
                Toast.makeText(this, "Changing NES video system. Emulation may restart.", Toast.LENGTH_LONG).show();
                this.handleNatively("!video " + nesVideo);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("CfgNESVideo", "0");
                editor.commit();
            }
            // All six flags default to off, so with untouched preferences the core receives "!mode
            // 0".
            int mode = (preferences.getBoolean("CfgNES_FDSWrites", false) ? 0x10000 : 0)
                | (preferences.getBoolean("CfgNES_ShowAll", false) ? 0x800 : 0)
                | (preferences.getBoolean("CfgNES_LightGun", false) ? 0x1000 : 0)
                | (preferences.getBoolean("CfgNES_PaddleUS", false) ? 0x2000 : 0)
                | (preferences.getBoolean("CfgNES_PaddleJP", false) ? 0x4000 : 0)
                | (preferences.getBoolean("CfgNES_PowerPad", false) ? 0x8000 : 0);
            this.handleNatively("!mode " + mode);
        }
        if (pkgName.equals("com.dalbenor.vgb")) {
            String gbModel = preferences.getString("CfgGBModel", "0");
            if (!gbModel.equals("0")) {
                Toast.makeText(this, "Changing GameBoy model. Emulation may restart.", Toast.LENGTH_LONG).show();
                this.handleNatively("!model " + gbModel);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("CfgGBModel", "0");
                editor.commit();
            }
            // With the defaults only the 0x8 flag is set, giving "!mode 8".
            int mode = (preferences.getBoolean("CfgGB_Printer", true) ? 0x8 : 0)
                | (preferences.getBoolean("CfgGB_WashOut", false) ? 0x400 : 0)
                | (preferences.getBoolean("CfgGB_LineDelay", false) ? 0x800 : 0)
                | (preferences.getBoolean("CfgGB_CheckCRC", false) ? 0x1000 : 0)
                | (preferences.getBoolean("CfgGB_DIHALT", false) ? 0x8000 : 0);
            this.handleNatively("!mode " + mode);
        }

        // A rate of 0 disables audio. If either number fails to parse, the rate becomes 22050 and
        // the latency keeps whatever value it already had.
        int audioRate = 0;
        int audioLatency = 200;
        try {
            if (preferences.getBoolean("CfgUseAudio", true)) {
                audioRate = Integer.parseInt(preferences.getString("CfgAudioRate", "22050"));
            }
            audioLatency = Integer.parseInt(preferences.getString("CfgAudioLatency", "200"));
        } catch (Exception ignored) {
            audioRate = 22050;
        }
        // The old audio thread is shut down before the native side is set up again, so two players
        // never run at once.
        if (this.audioThread != null) {
            this.audioThread.shutdown();
        }
        // The sign of the latency tells the native side which output path to use: negative for the
        // native audio path, positive for the Java AudioThread.
        this.jniInitAudio(audioRate, this.useSles ? -audioLatency : audioLatency);
        this.handleNatively("!audio " + audioRate);
        // An AudioThread is created only for the non-native path. With native audio the field
        // stays null, and the pause and shutdown calls elsewhere skip it.
        this.audioThread = this.useSles ? null : new AudioThread(audioRate);
        if (this.tamperCode >= 102) {
            finish();
        }
        // Tilt input is enabled exactly when tilt control or forced landscape is set.
        this.inputHandler.setTiltEnabled(!this.tiltJoy && !this.forceLandscape ? false : true);
        this.inputHandler.setLightEnabled(this.gamepadActive);
        this.inputHandler.setRemapKeys(preferences.getBoolean("CfgICADE", false));
    }

    private void showSlotPicker() {
        // Rows 0 to 7 stand for the auto-save slot and seven numbered slots, and getSlotView draws
        // each one.
        ArrayList arrayList = new ArrayList(8);
        for (int i = 0; i < 8; i++) {
            arrayList.add(i);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.states_title));
        builder.setAdapter(new MainItemAdapter(this, this, arrayList), null);
        builder.setNegativeButton(getString(R.string.save_state), new FreezeClickListener(this));
        if (this.hasExchange) {
            // The exchange button is shown only when the package metadata flags it. It and the
            // other buttons use listeners that receive this activity.
            builder.setNeutralButton(getString(R.string.exchange_state), new OpenStateListener(this));
        }
        builder.setPositiveButton(getString(R.string.load_state), new RestoreClickListener(this));
        AlertDialog dialog = builder.create();
        ListView list = dialog.getListView();
        dialog.setCanceledOnTouchOutside(true);
        list.setOnItemClickListener(new ListItemClickListener(this, list));
        // -1 means no row has been picked yet. The list click listener is expected to set the
        // chosen slot before the load or save buttons read it.
        this.dialogChoice = -1;
        dialog.show();
    }

    // Builds or refreshes one row of the save slot list
    static View getSlotView(MainActivity activity, View view, ViewGroup parent, int slot, boolean selected) {
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.slot_item, parent, false);
        }
        // The selected row gets a translucent white tint. The others are cleared, because the view
        // may be reused from another row.
        view.setBackgroundColor(selected ? 0x20FFFFFF : 0);
        ((TextView) view.findViewById(R.id.slotTitle))
                .setText(slot == 0 ? activity.getString(R.string.auto_state) : activity.getString(R.string.state_slot) + " #" + slot);
        // Slot 0 is the auto state at saveStatePath, slot 1 is stateFilePath itself, and slot n
        // above 1 adds ".n-1". For example, slot 3 reads game.frz.2.
        File stateFile = activity.helper.resolveFile(slot == 0 ? activity.saveStatePath
                : slot == 1 ? activity.stateFilePath : activity.stateFilePath + "." + (slot - 1));
        // Previews use screenshotPath for slot 0 and add ".n-1" for the others, so slot 1 reads
        // game.png.0. createFromPath returns null when the file is missing.
        Drawable preview = Drawable.createFromPath(activity.helper.resolveFile(slot == 0 ? activity.screenshotPath
                : activity.screenshotPath + "." + (slot - 1)).getAbsolutePath());
        TextView dateView = (TextView) view.findViewById(R.id.slotDate);
        ImageView imageView = (ImageView) view.findViewById(R.id.slotImage);
        // A missing state file shows an empty date rather than a placeholder.
        dateView.setText(stateFile.exists() ? DateFormat.getDateTimeInstance().format(new Date(stateFile.lastModified())) : "");
        if (preview != null) {
            // The preview is a quarter of the row width, limited to at most 256 px, with 192 px
            // used before the row has been laid out.
            int previewWidth = view.getWidth() / 4;
            if (previewWidth <= 0) {
                previewWidth = 192;
            } else if (previewWidth > 256) {
                previewWidth = 256;
            }
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The height keeps the picture's aspect ratio, plus one pixel. For example, a 240×160
            // image at width 192 gets a minimum height of 192*160/240+1 = 129.
            imageView.setMinimumHeight(preview.getIntrinsicHeight() * previewWidth / preview.getIntrinsicWidth() + 1);
            imageView.setMinimumWidth(previewWidth);
        }
        imageView.setImageDrawable(preview);
        // The frame background appears only around a real preview, so rows without one stay blank.
        imageView.setBackgroundResource(preview != null ? R.drawable.frame : 0);
        return view;
    }

    private native long jniCheck(Context context);

    private native boolean jniInitAudio(int rate, int latency);

    public final int drawFrame(Bitmap bitmap, boolean fill) {
        int result = 0;
        // In GL mode the core draws through the GL view, so no bitmap is passed. In bitmap mode, a
        // null bitmap returns 0 without drawing.
        if (this.glesView != null) {
            bitmap = null;
        } else if (bitmap == null) {
            return result;
        }
        result = jniHandleDraw(bitmap, false, fill);
        // A non-zero result from the overlay call is treated as a change, and postInvalidate
        // schedules the redraw because this may run off the UI thread.
        if (jniDrawOverlay(this.overlayBitmap, false) != 0) {
            this.rootLayout.postInvalidate();
        }
        // The result packs height in the high half and width in the low half, as in
        // saveScreenshot. The touch pad top is recomputed only when it changes. For example,
        // 160/240 on a 720 px wide root gives 480.
        if (result != this.lastDrawResult) {
            if (result >= 65536) {
                this.touchPad.setOverlayTop((result >> 16) * this.rootLayout.getWidth() / (0xffff & result));
            }
            this.lastDrawResult = result;
        }
        return result;
    }

    final void vibrate(int duration) {
        if (duration > 0 && this.vibrator != null) {
            long now = SystemClock.uptimeMillis();
            // Throttles vibration to at most once per 150 ms of uptime. For example, calls at 1000
            // and 1100 ms vibrate only once.
            if (now - this.lastVibrateTime >= 150L) {
                this.lastVibrateTime = now;
                this.vibrator.vibrate(duration);
            }
        }
    }

    public final void resizeOverlay(int width, int height) {
        applyOverlay(width, height, this.overlayAlpha);
    }

    public final void setOverlayEnabled(boolean enabled) {
        // Acts only on an actual change, and passes the current bitmap size, which is 0×0 before
        // the first resize, so applyOverlay does nothing yet.
        if (this.overlayEnabled != enabled) {
            this.overlayEnabled = enabled;
            applyOverlay(this.overlayBitmap != null ? this.overlayBitmap.getWidth() : 0,
                    this.overlayBitmap != null ? this.overlayBitmap.getHeight() : 0, this.overlayAlpha);
        }
    }

    final void vibrateKey() {
        vibrate(this.vibroLevel);
    }

    public final void requestFrame() {
        // Stops the timer's scheduled task and posts an empty message, so the next frame is driven
        // by the handler.
        this.emuTimer.cancelTask();
        this.handler.sendMessage(this.handler.obtainMessage());
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Only joystick movement events go to the input handler as hat or stick motion. Everything
        // else takes the default dispatch.
        return (event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0 && event.getAction() == MotionEvent.ACTION_MOVE ? this.inputHandler.handleHatMotion(event)
                : super.dispatchGenericMotionEvent(event);
    }

    public final void checkLicenseFailed() {
        // The isFinishing check keeps repeated calls from opening the store page more than once
        // while the activity closes.
        if (!isFinishing()) {
            this.helper.logEventWithValue("LicenseFAIL " + this.helper.versionName, SystemClock.elapsedRealtime() - this.startTime);
            // The store page for this package is opened with the failure text, in which "XXX" is
            // replaced by the app name.
            this.helper.openMarket(getPackageName(), getString(R.string.license_failed).replace("XXX", this.helper.appName));
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The same license gate as in applySettings and onOptionsItemSelected comes before
        // handling any result.
        if (this.licenseFallback == null && this.pendingLicenseCheck == null && this.licenseCheck == null) {
            this.checkLicenseFailed();
            return;
        }
        // The request codes match the startActivityForResult calls: 0 settings, 1 cheat editor or
        // cheat list, 2 net play, 3 state exchange, 4 file browser. Each case returns unless a
        // counter reaches its threshold. Otherwise control falls into the next case with the same
        // result code and intent, and ends at finish().
        switch (requestCode) {
            case 0:
                this.applySettings();
                if (this.mainView.idleTicks < 44) {
                    return;
                }
                // fall through
            case 1:
                if (resultCode == RESULT_OK) {
                    // A successful cheat screen means the cheat file was written, so it is
                    // reloaded and cheats are switched on together with the menu check mark.
                    this.handleNatively("!loadcheats " + this.cheatFilePath);
                    this.handleNatively("!cheats on");
                    this.cheatsOn = true;
                    if (this.optionsMenu != null) {
                        MenuItem cheatsItem = this.optionsMenu.findItem(R.id.menuCheatsOn);
                        if (cheatsItem != null) {
                            cheatsItem.setChecked(this.cheatsOn);
                        }
                    }
                }
                if (this.tamperCode < 49) {
                    return;
                }
                // fall through
            case 2:
                if (resultCode == RESULT_OK) {
                    // The net play screen returns the address in the intent action, and
                    // setNetConnected strips its spaces.
                    String action = intent.getAction();
                    intent.getIntExtra("Port", 0);
                    this.setNetConnected(true, action);
                }
                if (this.mainView.idleTicks < 67) {
                    return;
                }
                // fall through
            case 3:
                if (resultCode == RESULT_OK) {
                    this.helper.logEventWithValue("StateExchange", SystemClock.elapsedRealtime() - this.startTime);
                    // After an exchange the downloaded state is restored from saveStatePath, and
                    // the clock is advanced if tickRtc is set.
                    this.handleNatively("!restore " + this.saveStatePath);
                    if (this.tickRtc) {
                        this.handleNatively("!tickrtc");
                    }
                }
                if (this.mainView.idleTicks < 55) {
                    return;
                }
                // fall through
            case 4:
                if (resultCode == RESULT_OK) {
                    // The chosen file's path becomes the new ROM, which first saves the current
                    // one through setRomPath.
                    this.setRomPath(intent.getData().getPath());
                }
                if (this.mainView.idleTicks < 47) {
                    return;
                }
                // fall through
            default:
                finish();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Reattaches the existing root layout after the configuration change. setRenderMode
        // rebuilds the emulator views, creating a new GL view in GL mode.
        setContentView(this.rootLayout);
        this.setRenderMode(this.useGles);
        this.rootLayout.requestFocus();
        this.inputHandler.updateRotation();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Stops any native emulation still running in the process before this instance sets up its
        // own.
        jniStop();
        this.vibrator = (Vibrator) getSystemService("vibrator");
        // startTime is both the base for every logged duration and the source of the bit tests
        // that route the license checker.
        this.startTime = SystemClock.elapsedRealtime();
        this.netToggleTime = this.startTime;
        this.helper = new AppHelper(this);
        this.licenseFallback = null;
        this.inputHandler = new InputHandler(this);
        this.tamperCode = 0;
        this.vibroLevel = 0;
        this.lastVibrateTime = 0L;
        this.lastDrawResult = 0;
        this.keyboardRes = 0;
        this.backdropRes = 0;
        this.overlayAlpha = 40;
        this.overlayScale = 100;
        this.lastOverlayRes = -1;
        this.netConnected = false;
        this.forceLandscape = false;
        this.gamepadActive = false;
        this.overlayEnabled = false;
        this.hasDebugger = false;
        this.hasNetPlay = false;
        this.hasReplay = false;
        this.hasExchange = false;
        this.hasWoS = false;
        this.hasTape = false;
        this.hasCheats = false;
        this.tiltJoy = false;
        this.useGles = false;
        this.useSles = false;
        this.hasAutoRec = false;
        this.autoHide = true;
        this.doubleBackExit = true;
        this.lastBackKeyTime = 0L;
        this.cheatsOn = false;
        this.makePng = false;
        this.makeSta = false;
        this.makeVba = false;
        this.tickRtc = false;
        this.screenOn = false;
        this.romPath = "";
        this.emuTimer = null;
        this.audioThread = null;
        this.glesView = null;
        this.licenseCheck = null;
        this.windowLocation = new int[2];
        this.overlayBitmap = null;
        this.optionsMenu = null;
        // The checker's policy cache is encrypted with a key made from the device id, Android ID,
        // package name and account name, so cached responses only work on the same device and
        // account.
        this.pendingLicenseCheck = new LicenseChecker(this,
                new ServerManagedPolicy(this,
                new AESObfuscator(SALT, getPackageName(),
                this.helper.deviceId + Settings.Secure.getString(getContentResolver(), "android_id") + getPackageName() + this.helper.accountName)),
                "BASE64_PUBLIC_KEY_PLACEHOLDER");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.handler = new MainActivityHandler(this);
        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // When bit 1 of startTime is set (shifted left by 6 it equals 128) and the build is
            // standalone, the checker moves to licenseFallback.
            if ((this.startTime & 2L) << 6 == 128L && this.helper.isStandalone()) {
                this.licenseFallback = this.pendingLicenseCheck;
                this.pendingLicenseCheck = null;
            }
            Bundle metaData = applicationInfo.metaData;
            // Missing metadata keys read as false. A missing metadata bundle throws, and the catch
            // below skips the remaining setup here.
            this.hasTape = metaData.getBoolean("hasTape");
            this.hasCheats = metaData.getBoolean("hasCheats");
            this.hasDebugger = metaData.getBoolean("hasDebugger");
            this.hasNetPlay = metaData.getBoolean("hasNetPlay");
            this.hasReplay = metaData.getBoolean("hasReplay");
            this.hasExchange = metaData.getBoolean("hasExchange");
            this.hasAutoRec = metaData.getBoolean("hasAutoRec");
            this.hasWoS = metaData.getBoolean("hasWoS");
            String keyboard = metaData.getString("keyboard");
            // getIdentifier returns 0 for an unknown name, so a keyboard or backdrop named in
            // metadata without a matching drawable acts as none.
            this.keyboardRes = keyboard == null ? 0 : getResources().getIdentifier("keyboard_" + keyboard, "drawable", getPackageName());
            String backdrop = metaData.getString("backdrop");
            this.backdropRes = backdrop == null ? 0 : getResources().getIdentifier("back_" + backdrop, "drawable", getPackageName());
            // Native audio, GL and auto-skip defaults are written only when the user has never
            // stored that setting. A Trying* marker records that the value was switched on
            // automatically.
            if (metaData.getBoolean("hasSLES") && !preferences.contains("CfgSLES")
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("CfgSLES", true);
                editor.putBoolean("TryingSLES", true);
                editor.commit();
            }
            if (metaData.getBoolean("hasGLES") && !preferences.contains("CfgGLES")) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("CfgGLES", true);
                editor.putBoolean("TryingGLES", true);
                editor.commit();
            }
            if (metaData.getBoolean("hasAutoskip") && !preferences.contains("CfgUPERIOD")) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("CfgUPERIOD", "0");
                editor.putBoolean("TryingAutoskip", true);
                editor.commit();
            }
            if (!preferences.contains("CfgScanlines")) {
                SharedPreferences.Editor editor = preferences.edit();
                boolean tvLines = preferences.getBoolean("CfgTVLINES", false);
                boolean lcdLines = preferences.getBoolean("CfgLCDLINES", false);
                // Converts the two old scanline booleans into the single option: both set become
                // raster, one alone becomes horizontal or vertical, and none become "none".
                editor.putString("CfgScanlines", tvLines && lcdLines ? "raster" : tvLines ? "horizontal" : lcdLines ? "vertical" : "none");
                editor.commit();
            }
        } catch (Exception ignored) {
        }
        this.helper.checkForUpdate();
        Intent intent = getIntent();
        if (intent.getAction().equals("android.intent.action.VIEW")) {
            this.romPath = Uri.decode(intent.getData().getEncodedPath());
            this.romPath = (this.romPath != null ? this.romPath : "").replace("file://", "");
            // Strips the last path segment to get the ROM's directory. A path without a slash
            // stays unchanged and is still checked.
            String romDir = this.romPath.replaceAll("/[^/]*$", "");
            if (!romDir.equals("")) {
                try {
                    StatFs fs = new StatFs(romDir);
                    // Free space in kB, with the product computed as long to avoid int overflow.
                    // For example, 100 blocks of 4096 bytes give 400 kB, below the 512 kB limit
                    // that triggers the warning.
                    long freeKb = (long) fs.getAvailableBlocks() * fs.getBlockSize() / 1024L;
                    if (freeKb < 512L) {
                        Toast.makeText(this, getString(R.string.low_storage).replace("XXX", freeKb + "kB").replace("YYY", romDir), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ignored) {
                }
            }
        }
        // Calling setRomPath with the same string it already holds sets every derived path and
        // loads or resets the core. The old path's prepareSave runs first.
        this.setRomPath(this.romPath);
        // The alert dialog appears only for a non-standalone build on which helper reports both
        // isRooted and isPatched as true.
        if (!this.helper.isStandalone() && this.helper.isRooted() && this.helper.isPatched()) {
            AppHelper.showDialog(this, this.helper.appName + " Hack Alert", getString(R.string.hack_alert).replace("XXX", this.helper.appName), getString(R.string.hack_alert_button));
        }
        // When bit 1 of startTime is clear and the build is standalone, the checker moves to
        // licenseCheck.
        if ((this.startTime & 2L) << 5 == 0L && this.helper.isStandalone()) {
            this.licenseCheck = this.pendingLicenseCheck;
            this.pendingLicenseCheck = null;
        }
        // Yields 0 or 1: the lowest bit of startTime XOR startTime>>3 XOR startTime>>7. For
        // example, 12345, 1543 and 96 give 1^1^0 = 0.
        this.tamperCode = (int) (this.startTime ^ this.startTime >> 3 ^ this.startTime >> 7) & 1;
        this.mainView = new EmulatorSurfaceView(this);
        this.touchPad = new KeyboardView(this, this.keyboardRes, this.backdropRes);
        this.mainView.setOnKeyListener(this.inputHandler);
        // The resource integer is masked to its unsigned 32-bit value before comparison. For
        // example, -1 becomes 4294967295. Any difference from helper.classesCrc finishes the
        // activity.
        if (this.helper.classesCrc != (getResources().getInteger(R.integer.checksum) & 0xffffffffL)) {
            finish();
        }
        boolean showTitleBar = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                // hasPermanentMenuKey exists only from Ice Cream Sandwich on, so it is found by
                // reflection. Any failure leaves the title bar shown.
                Method method = ViewConfiguration.class.getMethod("hasPermanentMenuKey");
                if (method != null && Boolean.TRUE.equals(method.invoke(ViewConfiguration.get(this), (Object[]) null))) {
                    showTitleBar = false;
                }
            } catch (Exception ignored) {
            }
        }
        if (!getPackageManager().hasSystemFeature("android.hardware.touchscreen")) {
            // Without a touchscreen the overlay is marked enabled, and the title bar is dropped.
            // rootLayout does not exist yet, but the 0×0 size keeps applyOverlay from using it.
            this.setOverlayEnabled(true);
            showTitleBar = false;
        }
        if (!showTitleBar) {
            // requestWindowFeature must run before setContentView below. The first run without a
            // title bar also stores CfgHideBar as the default.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (!preferences.contains("CfgHideBar")) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("CfgHideBar", true);
                editor.commit();
            }
        }
        this.rootLayout = new OverlayLayout(this, this);
        this.rootLayout.setForegroundGravity(Gravity.FILL);
        this.rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Loading overlays sets the root layout's foreground, so it must follow the layout's
        // creation and come before applySettings, which reads the overlays array.
        this.overlays = this.loadOverlays(R.drawable.overlay_shape0);
        this.rootLayout.addView(this.mainView);
        this.rootLayout.addView(this.touchPad);
        setContentView(this.rootLayout);
        this.rootLayout.requestFocus();
        this.touchPad.bringToFront();
        // A StartupCheck runs once, 17 seconds after startup, on a handler on this thread.
        new Handler().postDelayed(new StartupCheck(this, this), 17000L);
        // Writes the XML defaults for unset preferences, without overwriting existing ones, before
        // applySettings reads them.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        this.applySettings();
        // The frame timer, and below it the native start, exist only when jniCheck returns the
        // same unsigned checksum as the resource.
        if ((getResources().getInteger(R.integer.checksum) & 0xffffffffL) == jniCheck(this)) {
            this.emuTimer = new FrameTimer(this);
        }
        // Any checker that no earlier branch moved lands in licenseCheck here.
        if (this.pendingLicenseCheck != null) {
            this.licenseCheck = this.pendingLicenseCheck;
            this.pendingLicenseCheck = null;
        }
        byte[] memfsData;
        try {
            if (this.pendingLicenseCheck != null && Build.MODEL.endsWith("sdk")) {
                this.licenseFallback = this.pendingLicenseCheck;
                this.pendingLicenseCheck = null;
            }
            // Reads the whole asset into memory in one readFully call. On any failure the core is
            // started with null data instead.
            AssetFileDescriptor descriptor = getAssets().openFd("memfs.mp3");
            memfsData = new byte[(int) descriptor.getLength()];
            InputStream memfs = descriptor.createInputStream();
            new DataInputStream(memfs).readFully(memfsData);
            memfs.close();
        } catch (Exception ex) {
            memfsData = null;
        }
        if (this.pendingLicenseCheck != null && Build.PRODUCT.endsWith("sdk")) {
            this.licenseCheck = this.pendingLicenseCheck;
            this.pendingLicenseCheck = null;
        }
        if (jniCheck(this) == (getResources().getInteger(R.integer.checksum) & 0xffffffffL)) {
            // The core starts with the storage directory and the asset bytes, after settings and
            // the ROM path have been sent to it.
            jniStart(this.helper.storageDir, memfsData);
        }
        if (this.pendingLicenseCheck != null) {
            this.licenseFallback = this.pendingLicenseCheck;
            this.pendingLicenseCheck = null;
            this.licenseFallback.checkAccess(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Stored so that net play and cheat state changes can update the check marks later.
        this.optionsMenu = menu;
        if (!this.hasTape) {
            menu.findItem(R.id.menuRewind).setVisible(false);
            menu.findItem(R.id.menuTape).setVisible(false);
        }
        // The same checksum comparison as in onCreate runs each time the menu is built.
        if (this.helper.classesCrc != (getResources().getInteger(R.integer.checksum) & 0xffffffffL)) {
            finish();
        }
        if (!this.hasReplay) {
            menu.findItem(R.id.menuRecord).setVisible(false);
            menu.findItem(R.id.menuReplay).setVisible(false);
        }
        // With automatic recording the manual record item is hidden, even when replay is
        // available.
        if (this.hasAutoRec) {
            menu.findItem(R.id.menuRecord).setVisible(false);
        }
        if (!this.hasDebugger) {
            menu.findItem(R.id.menuDebug).setVisible(false);
        }
        if (!this.hasNetPlay) {
            menu.findItem(R.id.menuNetPlay).setVisible(false);
        } else {
            menu.findItem(R.id.menuNetPlay).setChecked(this.netConnected);
        }
        if (!this.hasExchange) {
            menu.findItem(R.id.menuExchange).setVisible(false);
        }
        if (!this.hasCheats) {
            menu.findItem(R.id.menuCheats).setVisible(false);
        } else {
            menu.findItem(R.id.menuCheatsOn).setChecked(this.cheatsOn);
        }
        if (!this.hasWoS) {
            menu.findItem(R.id.menuWoS).setVisible(false);
        }
        try {
            // The cheat editor and cheat list items stay only when a class of that name exists in
            // this package.
            Class.forName(getPackageName() + ".CheatEditor");
        } catch (ClassNotFoundException ex) {
            menu.findItem(R.id.menuCheatEditor).setVisible(false);
        }
        try {
            Class.forName(getPackageName() + ".Cheatopedia");
        } catch (ClassNotFoundException ex) {
            menu.findItem(R.id.menuCheatopedia).setVisible(false);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each checker still held is released.
        if (this.pendingLicenseCheck != null) {
            this.pendingLicenseCheck.onDestroy();
        }
        if (this.licenseFallback != null) {
            this.licenseFallback.onDestroy();
        }
        if (this.licenseCheck != null) {
            this.licenseCheck.onDestroy();
        }
        this.helper.stopTracking();
        // MIDI logging is switched off on exit, so it never stays on into the next launch.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("CfgLogMIDI", false);
        editor.commit();
        if (this.audioThread != null) {
            this.audioThread.shutdown();
        }
        // Frame timing, input, the native core and the bitmaps are released after audio stops.
        this.emuTimer.cancelTask();
        this.inputHandler.exit();
        jniStop();
        this.mainView.releaseBitmap();
        if (this.overlayBitmap != null) {
            this.overlayBitmap.recycle();
            this.overlayBitmap = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // First BACK press only shows a hint, a second one within 2s exits
                if (this.doubleBackExit && event.getEventTime() - this.lastBackKeyTime > 2000L) {
                    Toast.makeText(this, getString(R.string.press_back_again), Toast.LENGTH_SHORT).show();
                    this.lastBackKeyTime = event.getEventTime();
                    handled = true;
                    break;
                }
                // fall through
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        // With no checker held, every menu action goes to checkLicenseFailed instead.
        if (this.licenseCheck == null && this.licenseFallback == null && this.pendingLicenseCheck == null) {
            this.checkLicenseFailed();
        } else if (itemId == R.id.menuQuit) {
            finish();
        } else if (itemId == R.id.menuRecord) {
            this.handleNatively("!record");
        } else if (itemId == R.id.menuReplay) {
            this.handleNatively("!replay");
        } else if (itemId == R.id.menuReset) {
            this.handleNatively("!reset");
        } else if (itemId == R.id.menuTape) {
            this.handleNatively("!tape");
        } else if (itemId == R.id.menuRewind) {
            this.handleNatively("!rewind");
        } else if (itemId == R.id.menuDebug) {
            // Standalone builds get the store page of the package with ".deluxe" appended, with
            // "XXX" replaced by the app name, instead of the debugger. The same applies to the
            // emulator menu below.
            if (!this.helper.isStandalone()) {
                this.handleNatively("!debug");
            } else {
                this.helper.openMarket(getPackageName() + ".deluxe", getString(R.string.deluxe_only).replace("XXX", this.helper.appName));
                this.helper.logEvent("DebugBlock");
            }
        } else if (itemId == R.id.menuEmulator) {
            if (!this.helper.isStandalone()) {
                this.handleNatively("!menu");
            } else {
                this.helper.openMarket(getPackageName() + ".deluxe", getString(R.string.deluxe_only).replace("XXX", this.helper.appName));
                this.helper.logEvent("MenuBlock");
            }
        } else if (itemId == R.id.menuStates) {
            this.showSlotPicker();
        } else if (itemId == R.id.menuCheatsOn) {
            // Toggles cheats in the core and on the menu item, then shows a toast whose text
            // builds "Activating" or "Deactivating" from a shared suffix.
            this.cheatsOn = !this.cheatsOn;
            this.handleNatively("!cheats " + (this.cheatsOn ? "on" : "off"));
            item.setChecked(this.cheatsOn);
            // The same idleTicks limit check as in applySettings, with a limit of 99.
            if (this.mainView.idleTicks > 99) {
                finish();
            }
            Toast.makeText(this, (this.cheatsOn ? "A" : "Dea") + "ctivating cheats now!", Toast.LENGTH_SHORT).show();
        } else if (itemId == R.id.menuCheatEditor && !this.romPath.equals("")) {
            // Cheat editing needs a loaded ROM. Its result arrives with request code 1 and reloads
            // the cheat file.
            startActivityForResult(new Intent("android.intent.action.VIEW", Uri.fromFile(new File(this.romPath)))
                    .setClassName(getPackageName(), getPackageName() + ".CheatEditor"), 1);
        } else if (itemId == R.id.menuCheatopedia && this.romPath != null) {
            startActivityForResult(new Intent("android.intent.action.VIEW", Uri.fromFile(new File(this.romPath)))
                    .setClassName(getPackageName(), getPackageName() + ".Cheatopedia"), 1);
        } else if (itemId == R.id.menuNetPlay) {
            // A checked item disconnects at once. Otherwise the net play screen asks for an
            // address, which comes back as request code 2.
            if (item.isChecked()) {
                this.setNetConnected(false, null);
            } else {
                startActivityForResult(new Intent("android.intent.action.VIEW", Uri.fromFile(new File(this.romPath)),
                        getBaseContext(), NetPlay.class), 2);
            }
        } else if (itemId == R.id.menuExchange) {
            startActivityForResult(new Intent("android.intent.action.VIEW", Uri.fromFile(new File(this.romPath)),
                    getBaseContext(), StateExchange.class), 3);
        } else if (itemId == R.id.menuShare) {
            if (!this.romPath.equals("")) {
                // Saves first, so the shared screenshot and state files match the current game.
                this.prepareSave(this.romPath);
            }
            this.helper.logEvent("EmuShare");
            this.helper.shareNews(null, null, !this.romPath.equals("") ? this.romPath : null);
        } else if (itemId == R.id.menuWoS) {
            try {
                // The browser class is looked up by name, and the item does nothing if the class
                // is missing. A chosen file returns as request code 4.
                Class wosClass = Class.forName("com.dalbenor.emulib.WorldOfSpectrum");
                startActivityForResult(new Intent("android.intent.action.VIEW", null, getBaseContext(), wosClass), 4);
            } catch (Exception ignored) {
            }
        } else if (itemId == R.id.menuSettings) {
            // Request code 0 makes onActivityResult re-apply every preference when the settings
            // screen closes.
            startActivityForResult(new Intent(getBaseContext(), Preferences.class), 0);
        } else if (itemId == R.id.menuHelp) {
            this.helper.openFaq();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.audioThread != null) {
            this.audioThread.pause(true);
        }
        // Leaving the activity always writes the freeze, export and screenshot for the current
        // ROM.
        this.prepareSave(this.romPath);
        this.inputHandler.pause();
        if (this.glesView != null) {
            this.glesView.onPause();
        }
        this.setPaused(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The GL view is resumed before emulation restarts. setPaused(false) then restarts the
        // timer, the core and the audio in that order.
        if (this.glesView != null) {
            this.glesView.onResume();
        }
        this.inputHandler.resume();
        this.setPaused(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Makes touch coordinates relative to the root layout by subtracting its on-screen
        // position, reusing the same two-element array for each event.
        this.rootLayout.getLocationOnScreen(this.windowLocation);
        event.offsetLocation(-this.windowLocation[0], -this.windowLocation[1]);
        // Touches go to the GL view in GL mode and to the surface view otherwise, and are always
        // reported as consumed.
        this.inputHandler.onTouch(this.glesView != null ? this.glesView : this.mainView, event);
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Regaining focus resizes the overlay to the root layout's current size, which also
            // creates the overlay bitmap the first time.
            this.resizeOverlay(this.rootLayout.getWidth(), this.rootLayout.getHeight());
        }
        this.setPaused(!hasFocus);
    }

    static {
        // Loads libmain.so when the class initializes, before any native method below can be
        // called.
        java.lang.System.loadLibrary("main");
    }

    public native void jniStart(String storageDir, byte[] saverData);

    public native void jniPause(boolean paused);

    public native void jniStop();

    final native int jniDrawReady(long timeMsec);

    /**
     * The return value packs the picture size, height in the high 16 bits and width in the low 16,
     * as decoded by saveScreenshot and drawFrame.
     */
    public native int jniHandleDraw(Bitmap canvas, boolean force, boolean fill);

    public native int jniDrawOverlay(Bitmap overlay, boolean force);

    /**
     * Carries every text command built in this class: "+name" and "-name" toggles, "+name=value"
     * settings, "!command args" actions, and a bare path to load a ROM.
     */
    protected native void handleNatively(String event);

    // Placeholder salt for the license obfuscator
    private static final byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    protected EmulatorSurfaceView mainView;
    protected KeyboardView touchPad;
    protected OverlayLayout rootLayout;
    private FrameTimer emuTimer;
    private AudioThread audioThread;
    Bitmap overlayBitmap;
    /**
     * Button list from the current overlay drawable, always ending with a null entry that stops
     * the loops.
     */
    private LayerItem[] overlays;
    protected Vibrator vibrator;
    protected GLESView glesView;
    InputHandler inputHandler;
    protected AppHelper helper;
    private Menu optionsMenu;
    /**
     * pendingLicenseCheck, licenseFallback and licenseCheck hand one checker object between them,
     * and the activity treats all three being null as a failed license.
     */
    public LicenseChecker pendingLicenseCheck;
    public int tamperCode;
    private long startTime;
    private long netToggleTime;
    public LicenseChecker licenseFallback;
    public LicenseChecker licenseCheck;
    String stateFilePath;
    String saveStatePath;
    private String cheatFilePath;
    String screenshotPath;
    protected String romPath;
    /**
     * Two-element buffer reused by onTouchEvent for the root layout's screen position.
     */
    private int[] windowLocation;
    private int keyboardRes;
    private int backdropRes;
    /**
     * Overlay opacity in percent: 0 hides the controls, -1 selects cue mode, and the default is
     * 40.
     */
    int overlayAlpha;
    private int overlayScale;
    /**
     * Resource id compared by loadOverlays. It starts at -1, which matches no resource.
     */
    private int lastOverlayRes;
    /**
     * Slot index picked in the state dialog, with -1 while nothing is picked.
     */
    int dialogChoice;
    private long lastVibrateTime;
    public int vibroLevel;
    /**
     * Last packed size from the native draw call, kept so the touch pad is moved only on a change.
     */
    private int lastDrawResult;
    protected boolean hasDebugger;
    private boolean hasNetPlay;
    private boolean hasReplay;
    private boolean hasCheats;
    private boolean hasTape;
    private boolean hasExchange;
    private boolean tiltJoy;
    private boolean useGles;
    private boolean useSles;
    private boolean hasAutoRec;
    private boolean hasWoS;
    private boolean autoHide;
    protected boolean doubleBackExit;
    private long lastBackKeyTime;
    private boolean cheatsOn;
    private boolean netConnected;
    private boolean overlayEnabled;
    private boolean hideBar;
    boolean tickRtc;
    boolean forceLandscape;
    protected boolean screenOn;
    boolean makePng;
    private boolean makeSta;
    private boolean makeVba;
    boolean gamepadActive;
    private Handler handler;
}
