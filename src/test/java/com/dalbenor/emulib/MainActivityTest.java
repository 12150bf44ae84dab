/*
 * Drives the emulator screen under Robolectric and checks its effects through the lines written to
 * the log file named by the core.log property, read back after each action. Each test writes a
 * small ROM into a folder whose name holds a space and '#', starts MainActivity with a VIEW intent
 * for it, then exercises settings, state slots, input, sensors, menus, results from other screens,
 * the back key, GLES drawing, audio and the licence check. Helpers open menus and slot dialogs,
 * press dialog buttons and read private fields by reflection; waitFor polls for work done on other
 * threads.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private File rom;
  private File log;
  /**
   * ROM path without its .gba suffix, used for state and cheat files; for example '.../game.gba'
   * gives '.../game' and then '.../game.sta'.
   */
  private String base;
  private ActivityController<MainActivity> controller;

  @Before
  public void setUp() throws Exception {
    log = new File(tmp.getRoot(), "core.log");
    // The log path is passed through a system property; cmds() treats a missing file as an empty
    // list.
    System.setProperty("core.log", log.getPath());
    rom = new File(tmp.newFolder("Hits #1"), "game.gba");
    byte[] data = new byte[0xC0];
    // 0xC0 bytes with four ASCII letters at offset 0xAC make up the ROM.
    System.arraycopy("ABCD".getBytes("US-ASCII"), 0, data, 0xAC, 4);
    Files.write(rom.toPath(), data);
    base = rom.getPath().replaceAll("\\.gba$", "");
    // Version lookups go to port 1 on the local host, so no outside server is contacted.
    pref("VersionServer", "http://127.0.0.1:1/versions.txt");
  }

  @After
  public void tearDown() {
    // Skips destroy when a test has already destroyed the activity, as the audio test does.
    if (controller != null && !controller.get().isDestroyed()) controller.destroy();
    System.clearProperty("core.log");
  }

  private void pref(String key, Object value) {
    android.content.SharedPreferences.Editor e =
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit();
    // Booleans are stored as booleans; any other value is cast to String, so other types would
    // throw.
    if (value instanceof Boolean) e.putBoolean(key, (Boolean) value); else e.putString(key, (String) value);
    e.commit();
  }

  private MainActivity start(Uri data) {
    Intent intent = new Intent(Intent.ACTION_VIEW)
        .setClassName("com.dalbenor.vgba", "com.dalbenor.emulib.MainActivity").setData(data);
    // setup runs create, start and resume; the idle that follows runs work they posted.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return controller.get();
  }

  private static int find(List<String> c, String prefix) {
    // Index of the first line starting with the prefix, or -1; tests compare these indexes to
    // check order.
    for (int i = 0; i < c.size(); i++) if (c.get(i).startsWith(prefix)) return i;
    return -1;
  }

  private List<String> cmds() throws Exception {
    return log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<>();
  }

  private static Object field(Object o, String name) throws Exception {
    // getDeclaredField sees only fields declared by the object's own class, not inherited ones.
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  private static void waitFor(BooleanSupplier done) throws InterruptedException {
    // Polls up to 300 times at 10 ms, about three seconds, without running the main looper, so it
    // suits only work finished on other threads.
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Thread.sleep(10);
    assertTrue(done.getAsBoolean());
  }

  /** The MENU key: the screen builds its options menu. */
  private static Menu menu(MainActivity a) throws Exception {
    a.openOptionsMenu();
    shadowOf(Looper.getMainLooper()).idle();
    return (Menu) field(a, "optionsMenu");
  }

  /** Menu States, then a tap on row {@code slot}; returns the dialog. */
  private static AlertDialog slots(MainActivity a, int slot) {
    shadowOf(a).clickMenuItem(R.id.menuStates);
    AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    ListView list = d.getListView();
    // The row view comes from the adapter so click handling sees a real row; a negative slot only
    // opens the list.
    if (slot >= 0) list.performItemClick(list.getAdapter().getView(slot, null, list), slot, slot);
    return d;
  }

  private static void press(AlertDialog d, int button) {
    d.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void back(Activity a, long time) {
    for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
      // Down and up share one event time, which is what the back-twice timing reads.
      a.dispatchKeyEvent(new KeyEvent(time, time, action, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, 0,
          InputDevice.SOURCE_KEYBOARD));
    }
  }

  @Test
  public void openRomSendsPathAndSettingsStartsCoreAndDrawsFrames() throws Exception {
    MainActivity a = start(Uri.fromFile(rom));
    List<String> c = cmds();
    assertTrue(c.contains(rom.getPath()));
    for (String opt : new String[] {"-tvlines", "+scale", "+sync", "-showfps", "+penjoy", "-autoa",
        "+left=", "+dright=", "!uperiod ", "!ffwd ", "-logmidi=" + rom.getPath() + ".mid", "!audio "}) {
      // The ROM path comes first and each setting line after it; options ending in '=' or a space
      // are matched as prefixes.
      assertTrue(opt, find(c, opt) > c.indexOf(rom.getPath()));
    }
    // start with the storage folder is sent only after the audio setting.
    assertTrue(c.indexOf("start " + a.helper.storageDir) > find(c, "!audio "));
    ShadowSurfaceView view = (ShadowSurfaceView) Shadow.extract((SurfaceView) a.mainView);
    // An 800x480 surface lets drawing begin; 100 ms of looper time runs the posted frame work.
    view.getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGB_565, 800, 480);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    waitFor(() -> {
      try {
        Bitmap frame = (Bitmap) field(a.mainView, "frameBuffer");
        // The centre pixel (400,240) must turn mostly blue while (10,240), near the left edge,
        // stays black, so the image is not stretched to the full width.
        return frame != null && Color.blue(frame.getPixel(400, 240)) > 0x80;
      } catch (Exception e) {
        return false;
      }
    });
    assertEquals(Color.BLACK, ((Bitmap) field(a.mainView, "frameBuffer")).getPixel(10, 240));
  }

  @Test
  public void startsWhenTheManifestHasNoMetaData() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .getInternalMutablePackageInfo("com.dalbenor.vgba").applicationInfo.metaData = null;
    // With no manifest metadata the app name falls back to VGBA.
    assertEquals("VGBA", start(Uri.fromFile(rom)).helper.appName);
  }

  @Test
  public void noRomUsesStorageFolderAndResets() throws Exception {
    MainActivity a = start(Uri.EMPTY);
    // Without a ROM every companion path is built from the storage folder plus the package name.
    String path = a.helper.storageDir + "/com.dalbenor.vgba";
    assertEquals(path + ".sta", a.saveStatePath);
    assertEquals(path + ".frz", a.stateFilePath);
    assertEquals(path + ".png", a.screenshotPath);
    assertEquals(path + ".cht", field(a, "cheatFilePath"));
    // An empty URI sends a reset rather than a ROM path.
    assertTrue(cmds().contains("!reset"));
  }

  @Test
  public void saveStateFreezesSlotAndListShowsIt() throws Exception {
    MainActivity a = start(Uri.fromFile(rom));
    press(slots(a, 3), DialogInterface.BUTTON_NEGATIVE);
    // Slot rows from 2 upward map to suffix n-1: row 3 writes .frz.2 and .png.2.
    assertTrue(cmds().contains("!freeze " + rom.getPath() + ".frz.2"));
    assertTrue(new File(rom.getPath() + ".frz.2").length() > 0);
    assertTrue(new File(rom.getPath() + ".png.2").length() > 0);
    ListView list = slots(a, -1).getListView();
    android.view.View row = list.getAdapter().getView(3, null, list);
    // A saved row shows a date and a thumbnail; row 4 has no save and an empty date.
    assertFalse(((TextView) row.findViewById(R.id.slotDate)).getText().toString().isEmpty());
    assertNotNull(((ImageView) row.findViewById(R.id.slotImage)).getDrawable());
    android.view.View empty = list.getAdapter().getView(4, null, list);
    assertEquals("", ((TextView) empty.findViewById(R.id.slotDate)).getText().toString());
  }

  @Test
  public void slotsZeroAndOneUseStaAndFrz() throws Exception {
    MainActivity a = start(Uri.fromFile(rom));
    press(slots(a, 0), DialogInterface.BUTTON_NEGATIVE);
    press(slots(a, 1), DialogInterface.BUTTON_NEGATIVE);
    List<String> c = cmds();
    // Row 0 freezes to base.sta and row 1 to the ROM path plus .frz; between them .png and .png.0
    // screenshots appear.
    assertTrue(c.contains("!freeze " + base + ".sta"));
    assertTrue(c.contains("!freeze " + rom.getPath() + ".frz"));
    assertTrue(new File(base + ".sta").exists());
    assertTrue(new File(rom.getPath() + ".png").exists());
    assertTrue(new File(rom.getPath() + ".png.0").exists());
  }

  @Test
  public void loadStateRestoresSlotThenTicksRtc() throws Exception {
    // With CfgTickRTC on, a restore is followed by its read line and then !tickrtc.
    pref("CfgTickRTC", true);
    MainActivity a = start(Uri.fromFile(rom));
    press(slots(a, 1), DialogInterface.BUTTON_NEGATIVE);
    press(slots(a, 1), DialogInterface.BUTTON_POSITIVE);
    List<String> c = cmds();
    int restore = c.indexOf("!restore " + rom.getPath() + ".frz");
    assertTrue(restore > 0);
    assertEquals("restore: read " + rom.getPath() + ".frz", c.get(restore + 1));
    assertEquals("!tickrtc", c.get(restore + 2));
  }

  @Test
  public void loadingUnsavedSlotChangesNothing() throws Exception {
    MainActivity a = start(Uri.fromFile(rom));
    // Row 5 maps to .frz.4, which was never saved, so the restore fails and no file appears.
    press(slots(a, 5), DialogInterface.BUTTON_POSITIVE);
    List<String> c = cmds();
    assertEquals("restore: failed " + rom.getPath() + ".frz.4", c.get(c.size() - 1));
    assertFalse(new File(rom.getPath() + ".frz.4").exists());
    // Pressing load with no row picked adds no lines at all.
    press(slots(a, -1), DialogInterface.BUTTON_POSITIVE);
    assertEquals(c, cmds());
  }

  @Test
  public void leavingTheScreenSavesStateAndScreenshot() throws Exception {
    start(Uri.fromFile(rom));
    // Pausing freezes state to base.sta and writes the screenshot.
    controller.pause();
    assertTrue(cmds().contains("!freeze"));
    assertTrue(new File(base + ".sta").length() > 0);
    assertTrue(new File(rom.getPath() + ".png").length() > 0);
  }

  @Test
  public void overlayTouchAndKeysReachCoreWithICade() throws Exception {
    pref("CfgICADE", true);
    MainActivity a = start(Uri.fromFile(rom));
    List<String> c = cmds();
    for (String name : new String[] {"arrows", "firea", "fireb", "firel", "firer", "firex", "select", "start"}) {
      // With iCade on, each overlay region is sent as name=x,y,w,h, where x and y may be negative.
      assertTrue(name, c.stream().anyMatch(s -> s.matches("\\+ovr_" + name + "=-?\\d+,-?\\d+,\\d+,\\d+")));
    }
    a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 40, 0));
    // Touch down at (30,40) is sent as a touch line beginning with pointer 0.
    assertTrue(cmds().get(cmds().size() - 1).startsWith("touch 0 1 #0 "));
    int[][] keys = {{KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT}, {KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_K},
        {KeyEvent.ACTION_UP, KeyEvent.KEYCODE_K}, {KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_P}};
    for (int[] k : keys) a.dispatchKeyEvent(new KeyEvent(k[0], k[1]));
    c = cmds();
    // DPAD_LEFT is sent as key 21; with iCade on, K down and up become key 96 and key 96 up, and P
    // down adds nothing.
    assertEquals(List.of("key 21", "key 96", "key 96 up"), c.subList(c.size() - 3, c.size()));
  }

  @Test
  public void turningTiltOrLightOffDropsOnlyThatSensor() throws Exception {
    ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    Sensor tilt = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
    sensors.addSensor(tilt);
    sensors.addSensor(light);
    pref("CfgTILTJOY", true);
    MainActivity a = start(Uri.fromFile(rom));
    a.inputHandler.setLightEnabled(true); // as FrameTask does when the core asks for light
    a.gamepadActive = true;
    // The tilt preference is turned off while the settings screen is open, then read again when
    // its result arrives.
    pref("CfgTILTJOY", false);
    shadowOf(a).clickMenuItem(R.id.menuSettings);
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
    assertFalse(sensors.hasListener(a.inputHandler, tilt));
    // Only the tilt listener is dropped; light, enabled separately, stays registered.
    assertTrue(sensors.hasListener(a.inputHandler, light));
    a.inputHandler.setTiltEnabled(true);
    a.inputHandler.setLightEnabled(false);
    // Each sensor switches on and off on its own through the input handler.
    assertTrue(sensors.hasListener(a.inputHandler, tilt));
    assertFalse(sensors.hasListener(a.inputHandler, light));
  }

  @Test
  public void menuActionsSendCommandsToggleCheatsShareHelpAndQuit() throws Exception {
    MainActivity a = start(Uri.fromFile(rom));
    Menu menu = menu(a);
    int[] ids = {R.id.menuReset, R.id.menuRecord, R.id.menuReplay, R.id.menuDebug, R.id.menuEmulator};
    for (int id : ids) menu.performIdentifierAction(id, 0);
    List<String> c = cmds();
    // Each of these entries sends exactly one command, in the order selected.
    assertEquals(List.of("!reset", "!record", "!replay", "!debug", "!menu"), c.subList(c.size() - 5, c.size()));
    android.view.MenuItem cheats = menu.findItem(R.id.menuCheatsOn);
    // Cheats toggle the item's check mark and send on or off to match.
    menu.performIdentifierAction(R.id.menuCheatsOn, 0);
    assertTrue(cheats.isChecked());
    assertEquals("!cheats on", cmds().get(cmds().size() - 1));
    menu.performIdentifierAction(R.id.menuCheatsOn, 0);
    assertFalse(cheats.isChecked());
    assertEquals("!cheats off", cmds().get(cmds().size() - 1));
    menu.performIdentifierAction(R.id.menuShare, 0);
    Intent share = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, share.getAction());
    Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
    // Sharing sends the ROM's screenshot inside a chooser.
    assertEquals(rom.getPath() + ".png", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    menu.performIdentifierAction(R.id.menuHelp, 0);
    Intent help = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, help.getAction());
    // Help opens a page at its FAQ anchor.
    assertTrue(help.getDataString().endsWith("#FAQ"));
    assertFalse(a.isFinishing());
    menu.performIdentifierAction(R.id.menuQuit, 0);
    // Quit finishes the screen.
    assertTrue(a.isFinishing());
  }

  @Test
  public void resultsOfStartedScreensReachCore() throws Exception {
    MainActivity a = start(Uri.fromFile(rom));
    Menu menu = menu(a);
    pref("CfgSHOWFPS", true);
    menu.performIdentifierAction(R.id.menuSettings, 0);
    // Even a cancelled settings result rereads preferences, so the FPS flag set before it is sent.
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
    assertTrue(cmds().contains("+showfps"));
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
    // Keys still reach the core after returning from settings.
    assertEquals("key 21", cmds().get(cmds().size() - 1));
    menu.performIdentifierAction(R.id.menuCheatopedia, 0);
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
    List<String> c = cmds();
    // An OK result from the cheat list loads base.cht, turns cheats on and checks the menu item.
    assertEquals(List.of("!loadcheats " + base + ".cht", "!cheats on"), c.subList(c.size() - 2, c.size()));
    assertTrue(menu.findItem(R.id.menuCheatsOn).isChecked());
    menu.performIdentifierAction(R.id.menuNetPlay, 0);
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent("127.0.0.1"));
    // The net play address travels as the result intent's action and is sent as a connect setting.
    assertEquals("+connect=127.0.0.1", cmds().get(cmds().size() - 1));
    assertTrue(menu.findItem(R.id.menuNetPlay).isChecked());
    menu.performIdentifierAction(R.id.menuExchange, 0);
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
    c = cmds();
    // An OK exchange result restores base.sta, second to last in the log.
    assertEquals("!restore " + base + ".sta", c.get(c.size() - 2));
  }

  @Test
  public void backTwiceWithinTwoSecondsLeaves() throws Exception {
    MainActivity a = start(Uri.fromFile(rom));
    // Moves the clock three seconds on before the first press.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    long t = SystemClock.uptimeMillis();
    back(a, t);
    assertEquals(a.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast());
    // 2.5 s after the first press is outside the two-second window, so the screen stays and this
    // press starts a new window.
    back(a, t + 2500);
    assertFalse(a.isFinishing());
    // 1.5 s after the previous press is inside the window, so the screen finishes.
    back(a, t + 4000);
    assertTrue(a.isFinishing());
  }

  @Test
  public void glesModeReplacesSurfaceAndDrawsThroughDrawFrame() throws Exception {
    pref("CfgGLES", true);
    MainActivity a = start(Uri.fromFile(rom));
    assertNotNull(a.glesView);
    assertEquals(a.glesView, a.rootLayout.getChildAt(0));
    // In GLES mode the GL view takes the first slot of the root layout and the plain view is
    // detached.
    assertNull(a.mainView.getParent());
    assertTrue(cmds().contains("+gles"));
    Field f = GLSurfaceView.class.getDeclaredField("mRenderer");
    f.setAccessible(true);
    GLRenderer renderer = (GLRenderer) f.get(a.glesView);
    renderer.onDrawFrame(null);
    // After one drawn frame the GL view's state packs 160 in the high 16 bits and 240 in the low,
    // 10486000.
    assertEquals((160 << 16) | 240, a.glesView.state);
  }

  /** Robolectric's AudioTrack counts only byte writes; this counts the core's 16-bit samples. */
  @Implements(AudioTrack.class)
  public static class ShortAudioTrack extends ShadowAudioTrack {
    /**
     * Static, so the count is shared by every track made in the run.
     */
    static final AtomicInteger written = new AtomicInteger();

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
      written.addAndGet(size);
      return size;
    }
  }

  @Test
  @Config(shadows = ShortAudioTrack.class)
  public void audioThreadPlaysPausesAndStopsWithScreen() throws Exception {
    AtomicInteger samples = ShortAudioTrack.written;
    MainActivity a = start(Uri.fromFile(rom));
    Thread audio = (Thread) field(a, "audioThread");
    // Audio has started once any samples are written.
    waitFor(() -> samples.get() > 0);
    controller.pause();
    Thread.sleep(100);
    int paused = samples.get();
    Thread.sleep(200);
    // While paused the count stays fixed across 200 ms.
    assertEquals(paused, samples.get());
    controller.stop().destroy();
    // Stopping and destroying the screen ends the audio thread.
    assertFalse(audio.isAlive());
  }

  @Test
  public void licenceCheckAt17sRefusesAndNextMenuActionEndsScreen() throws Exception {
    MainActivity a = start(Uri.fromFile(rom));
    // At 16.9 s the licence check is still pending.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16900));
    assertNotNull(a.licenseCheck);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    // Past 17 s it resolves as refused and every licence field is cleared.
    assertNull(a.licenseCheck);
    assertNull(a.licenseFallback);
    assertNull(a.pendingLicenseCheck);
    shadowOf(a).clickMenuItem(R.id.menuReset);
    // The next menu action sends nothing, opens the store page, shows the failure toast with the
    // app name and finishes.
    assertFalse(cmds().contains("!reset"));
    assertEquals(Uri.parse("market://details?id=com.dalbenor.vgba"), shadowOf(a).getNextStartedActivity().getData());
    assertEquals(a.getString(R.string.license_failed).replace("XXX", a.helper.appName), ShadowToast.getTextOfLatestToast());
    assertTrue(a.isFinishing());
  }
}
