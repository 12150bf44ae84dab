/*
 * Checks the settings activity and the screens reached from it: five tabs switched by D-pad or
 * controller, stored options, the key-mapping dialog and the on-screen layout editor. The last
 * test checks that MainActivity applies the mapped keys and the edited layout. Every screen shares
 * the application's default SharedPreferences, which tests prime before opening a screen and read
 * afterwards. Tab pages are rebuilt from the intents the tab host keeps, so each PreferenceTab
 * here is a separate activity instance.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import com.bda.controller.StateEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final Context ctx = RuntimeEnvironment.getApplication();
  /**
   * The same store the activities use, so values written here reach them and theirs reach the
   * asserts.
   */
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Preferences openSettings() {
    return Robolectric.buildActivity(Preferences.class, new Intent(ctx, Preferences.class)).setup().get();
  }

  /** The tab's page as the tab host starts it (Robolectric's TabHost keeps the intent only). */
  private static PreferenceTab currentTab(Preferences p) {
    TabHost tabs = (TabHost) p.findViewById(R.id.tabHostId);
    Intent page = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
    // Each call builds a new page, so a test keeps the returned tab instead of calling again for
    // the same one.
    return Robolectric.buildActivity(PreferenceTab.class, page).setup().get();
  }

  private static void key(Object target, int action, int code) {
    KeyEvent ev = new KeyEvent(action, code);
    // The event goes straight to the dialog or the settings activity, and idling runs whatever it
    // posted.
    if (target instanceof AlertDialog) ((AlertDialog) target).dispatchKeyEvent(ev);
    else ((Preferences) target).dispatchKeyEvent(ev);
    idle();
  }

  /** Input tab of a fresh settings screen: D-pad right four times from General. */
  private PreferenceTab inputTab() {
    Preferences p = openSettings();
    // Tab order is general, emulation, video, audio, input, so four steps right reach input.
    for (int i = 0; i < 4; i++) key(p, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
    return currentTab(p);
  }

  /** Taps the preference's row in the tab's list. */
  private static Preference click(PreferenceTab tab, String key) {
    Preference pref = tab.findPreference(key);
    ListView list = tab.getListView();
    for (int i = 0; i < list.getCount(); i++)
      if (list.getItemAtPosition(i) == pref) list.performItemClick(null, i, i);
    idle();
    return pref;
  }

  private AlertDialog startMapping(PreferenceTab tab, String key) {
    Preference pref = click(tab, key);
    // The click opens the tab's keyMapDialog, titled after the preference.
    assertEquals(pref.getTitle(), shadowOf(tab.keyMapDialog).getTitle());
    return tab.keyMapDialog;
  }

  private static String message(AlertDialog d) {
    // Reads the standard message view, where the dialog reports how many keys it has taken.
    return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
  }

  @Test
  public void settingsShowFiveTabsSwitchWithDpadAndStoreOptions() {
    // Stored before opening, so the scale list shows it as its summary.
    prefs.edit().putString("CfgOVRSCALE", "150").commit();
    Preferences p = openSettings();
    TabHost tabs = (TabHost) p.findViewById(R.id.tabHostId);
    String[] tags = {"general", "emulation", "video", "audio", "input"};
    int[] titles = {R.string.tab_general, R.string.tab_emulation, R.string.tab_video, R.string.tab_audio, R.string.tab_input};
    for (int i = 0; i < 5; i++) {
      TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag(tags[i]);
      assertEquals(p.getString(titles[i]), shadowOf(spec).getIndicatorLabel());
      // Each tab's page intent names its page in the Page extra, equal to the tag.
      assertEquals(tags[i], shadowOf(spec).getContentAsIntent().getStringExtra("Page"));
    }
    assertEquals("general", tabs.getCurrentTabTag());
    PreferenceTab general = currentTab(p);
    assertNotNull(general.findPreference("CfgDoubleBACK"));
    assertNotNull(general.findPreference("NeedToolBar"));

    key(p, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
    assertEquals("emulation", tabs.getCurrentTabTag());
    PreferenceTab emulation = currentTab(p);
    assertNotNull(emulation.findPreference("CfgTickRTC"));
    // The model choices for other systems are left out of the emulation page.
    assertNull(emulation.findPreference("CfgGBModel"));
    assertNull(emulation.findPreference("CfgMSXModel"));

    key(p, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
    assertEquals("general", tabs.getCurrentTabTag());
    for (int i = 0; i < 4; i++) key(p, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
    assertEquals("input", tabs.getCurrentTabTag());
    PreferenceTab input = currentTab(p);
    // The input page leaves out CfgVKBD, and its auto-fire screen offers A but not X.
    assertNull(input.findPreference("CfgVKBD"));
    assertNotNull(input.findPreference("CfgKeyMap"));
    PreferenceScreen autoFire = (PreferenceScreen) input.findPreference("CfgAutoFire");
    assertNotNull(autoFire.findPreference("AutoFIREA"));
    assertNull(autoFire.findPreference("AutoFIREX"));

    ListPreference scale = (ListPreference) input.findPreference("CfgOVRSCALE");
    assertEquals("150%", scale.getSummary().toString());
    CharSequence[] values = scale.getEntryValues();
    String value = values[values.length - 1].toString();
    // Choosing the last entry value stores it in the shared preferences and turns the summary into
    // that entry's label.
    scale.setValue(value);
    idle();
    assertEquals(value, prefs.getString("CfgOVRSCALE", null));
    assertEquals(scale.getEntries()[values.length - 1].toString(), scale.getSummary().toString());
  }

  @Test
  public void controllerKeysSwitchTabsAndConnectionChangesAreToasted() {
    Preferences p = openSettings();
    // A controller-library key event switches tabs just as the D-pad does.
    p.onKeyEvent(new com.bda.controller.KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    assertEquals("emulation", ((TabHost) p.findViewById(R.id.tabHostId)).getCurrentTabTag());

    p.onStateEvent(new StateEvent(StateEvent.STATE_CONNECTION, 0));
    // A disconnection with no earlier connection shows no toast.
    assertNull(ShadowToast.getLatestToast());
    p.onStateEvent(new StateEvent(StateEvent.STATE_CONNECTION, StateEvent.ACTION_CONNECTED));
    assertEquals(p.getString(R.string.controller_connected), ShadowToast.getTextOfLatestToast());
    p.onStateEvent(new StateEvent(StateEvent.STATE_CONNECTION, 0));
    // Once a connection has been reported, losing it is toasted too.
    assertEquals(p.getString(R.string.controller_disconnected), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void keyMappingDoneStoresCodesCancelAndBackStoreNothing() {
    PreferenceTab tab = inputTab();

    AlertDialog d = startMapping(tab, "CfgFIREA");
    key(d, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
    // Key releases are not counted, so pressing A and then Z maps two keys.
    key(d, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
    key(d, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z);
    assertEquals("Mapped 2 keys.", message(d));
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertFalse(d.isShowing());
    String codes = prefs.getString("CfgFIREA", "");
    // Codes are stored comma-separated, and either order is accepted.
    assertTrue(codes, codes.equals(KeyEvent.KEYCODE_BUTTON_A + "," + KeyEvent.KEYCODE_Z)
        || codes.equals(KeyEvent.KEYCODE_Z + "," + KeyEvent.KEYCODE_BUTTON_A));

    d = startMapping(tab, "CfgFIREB");
    // A new dialog starts its count afresh.
    assertNotEquals("Mapped 2 keys.", message(d));
    key(d, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B);
    d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertFalse(d.isShowing());
    // Cancel closes the dialog and clears the tab's reference to it.
    assertNull(tab.keyMapDialog);

    d = startMapping(tab, "CfgFIREB");
    key(d, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B);
    // Back closes the dialog as cancel does, and neither leaves any value under CfgFIREB.
    key(d, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    assertFalse(d.isShowing());
    assertNull(tab.keyMapDialog);
    assertFalse(prefs.contains("CfgFIREB"));
  }

  @Test
  public void keyMappingWithICadeRecordsTheButtonsTheLettersStandFor() {
    // iCade mode makes letter keys stand for controller buttons being pressed and released.
    prefs.edit().putBoolean("CfgICADE", true).commit();
    PreferenceTab tab = inputTab();

    AlertDialog d = startMapping(tab, "CfgLEFT");
    key(d, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);  // iCade: D-pad left pressed
    key(d, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A);    // swallowed
    key(d, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q);  // iCade: D-pad left released
    // The release letter and the key-up are not counted, which leaves one key.
    assertEquals("Mapped 1 keys.", message(d));
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    // The stored code is the D-pad button the letters stand for, not the letter keys.
    assertEquals(String.valueOf(KeyEvent.KEYCODE_DPAD_LEFT), prefs.getString("CfgLEFT", ""));
  }

  private static LayerItem control(LayoutEditor e, String name) {
    // Scans until the first null slot, and a missing name fails the test with that name.
    for (int i = 0; e.controls[i] != null; i++) if (e.controls[i].name.equals(name)) return e.controls[i];
    throw new AssertionError(name);
  }

  private static void touch(View v, int action, int x, int y) {
    long t = SystemClock.uptimeMillis();
    // A single-pointer event with no modifier state, whose down time equals its event time.
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
  }

  private ActivityController<LayoutEditor> openEditor() {
    PreferenceTab tab = inputTab();
    click(tab, "CfgJoyLayout");
    // The tab only starts the editor, so its intent is built into an activity here.
    Intent started = shadowOf(tab).getNextStartedActivity();
    assertEquals(LayoutEditor.class.getName(), started.getComponent().getClassName());
    ActivityController<LayoutEditor> c = Robolectric.buildActivity(LayoutEditor.class, started).setup();
    // Window focus is signalled by hand before any control position is read.
    c.get().onWindowFocusChanged(true);
    idle();
    return c;
  }

  @Test
  public void layoutEditorDragIsStoredOnLeavingAndMenuResetRestoresDefaults() {
    ActivityController<LayoutEditor> c = openEditor();
    LayoutEditor e = c.get();
    // The first child of root is the overlay that receives touches.
    View overlay = e.root.getChildAt(0);
    assertTrue(overlay instanceof EditorOverlay);
    LayerItem a = control(e, "firea");
    int defX = a.getOffsetX(), defY = a.getOffsetY(), w = a.width, h = a.height;
    assertTrue(w > 0 && h > 0);

    // Touching the control's centre selects it by its layerId.
    touch(overlay, MotionEvent.ACTION_DOWN, defX + w / 2, defY + h / 2);
    assertEquals(a.layerId, e.selectedId);
    // Moving the touch to 10+w/2, 20+h/2 keeps the grab point at the centre, so the offset becomes
    // 10,20.
    touch(overlay, MotionEvent.ACTION_MOVE, 10 + w / 2, 20 + h / 2);
    touch(overlay, MotionEvent.ACTION_UP, 10 + w / 2, 20 + h / 2);
    // Lifting the finger drops the selection back to 0.
    assertEquals(0, e.selectedId);
    assertEquals(10, a.getOffsetX());
    assertEquals(20, a.getOffsetY());
    // Offsets and sizes are written as the editor is torn down, under CfgBX_, CfgBY_, CfgBW_ and
    // CfgBH_ followed by the control's name.
    c.pause().stop().destroy();
    assertEquals(10, prefs.getInt("CfgBX_firea", -1));
    assertEquals(20, prefs.getInt("CfgBY_firea", -1));
    assertEquals(w, prefs.getInt("CfgBW_firea", -1));
    assertEquals(h, prefs.getInt("CfgBH_firea", -1));

    c = openEditor();
    e = c.get();
    assertEquals(10, control(e, "firea").getOffsetX());
    // a touch outside every control selects nothing
    touch(e.root.getChildAt(0), MotionEvent.ACTION_DOWN, e.root.getWidth() / 2, e.root.getHeight() / 2);
    assertEquals(0, e.selectedId);
    assertTrue(shadowOf(e).clickMenuItem(R.id.resetLayout));
    assertEquals(defX, control(e, "firea").getOffsetX());
    assertEquals(defY, control(e, "firea").getOffsetY());
    c.pause().stop().destroy();
    // Destroying after the reset stores the reset offset, which is read back here from the offsetX
    // field.
    assertEquals(control(e, "firea").offsetX, prefs.getInt("CfgBX_firea", 1));
  }

  @Test
  public void emulatorSendsMappedKeysAndUsesEditedLayoutWhichResetStillUndoes() throws Exception {
    ActivityController<LayoutEditor> c = openEditor();
    LayerItem a = control(c.get(), "firea");
    // Defaults are noted before the layout is changed through the preferences.
    int defX = a.getOffsetX(), defY = a.getOffsetY();
    c.pause().stop().destroy();
    prefs.edit().putString("CfgFIREA", String.valueOf(KeyEvent.KEYCODE_Z)).putInt("CfgBX_firea", 10)
        .putInt("CfgBY_firea", 20).putString("VersionServer", "http://127.0.0.1:1/versions.txt").commit();

    File log = tmp.newFile("core.log");
    // The core.log property names the file that core commands are written to. It is cleared in
    // finally so no later test keeps logging.
    System.setProperty("core.log", log.getPath());
    ActivityController<MainActivity> emu;
    try {
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromFile(tmp.newFile("game.gba")), ctx, MainActivity.class);
      emu = Robolectric.buildActivity(MainActivity.class, i).setup();
    } finally {
      System.clearProperty("core.log");
    }
    List<String> cmds = Files.readAllLines(log.toPath());
    // The mapped key is sent as +firea=code, and the layout as +ovr_firea=x,y,width,height built
    // from the stored offsets.
    assertTrue(cmds.contains("+firea=" + KeyEvent.KEYCODE_Z));
    assertTrue(cmds.stream().anyMatch(l -> l.startsWith("+ovr_firea=10,20," + a.width + "," + a.height)));

    // opened from the running emulator's settings, the editor's reset still gives the defaults
    c = openEditor();
    assertTrue(shadowOf(c.get()).clickMenuItem(R.id.resetLayout));
    // These match the offsets noted before the preferences were set to 10,20.
    assertEquals(defX, control(c.get(), "firea").getOffsetX());
    assertEquals(defY, control(c.get(), "firea").getOffsetY());
    // Destroyed only after the editor check, so the emulator stays running while the editor is
    // reset.
    emu.destroy();
  }
}
