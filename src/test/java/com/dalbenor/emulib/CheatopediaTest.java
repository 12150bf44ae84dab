/*
 * Runs the vgba cheat browser under Robolectric against tiny fake ROMs. It checks how the browser
 * picks a game, walks groups and files, writes the chosen codes, and handles menu items, long
 * presses and BACK. Each step that may load a file waits for the progress dialog to close.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheatopediaTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private File rom(String code) throws Exception {
    // A 0xC0-byte image with the four-letter code at 0xAC, the GBA header's game-code field, is
    // enough for the browser to identify the game.
    byte[] b = new byte[0xC0];
    System.arraycopy(code.getBytes("US-ASCII"), 0, b, 0xAC, 4);
    File f = new File(tmp.getRoot(), code + ".gba");
    Files.write(f.toPath(), b);
    return f;
  }

  /**
   * Polls up to 300 times, about 3 seconds with the 10 ms sleeps. It idles the main looper each
   * time so the load's result message is handled, and returns once the latest dialog is no longer
   * a showing ProgressDialog.
   */
  private static void waitLoad() throws Exception {
    for (int i = 0; i < 300; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Dialog d = ShadowDialog.getLatestDialog();
      if (!(d instanceof ProgressDialog) || !d.isShowing()) return;
      Thread.sleep(10);
    }
    fail("cheats not loaded");
  }

  private Cheatopedia open(File rom) throws Exception {
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom));
    Cheatopedia cp = Robolectric.buildActivity(com.dalbenor.vgba.Cheatopedia.class, i).setup().get();
    waitLoad();
    return cp;
  }

  private static List<String> names(Cheatopedia cp) {
    List<String> l = new ArrayList<>();
    CheatopediaAdapter a = (CheatopediaAdapter) cp.getListAdapter();
    for (int i = 0; i < a.getCount(); i++) l.add(a.getEntryName(i));
    return l;
  }

  private static View row(Cheatopedia cp, String name) {
    ListView lv = cp.getListView();
    // A 2000-pixel-tall layout gives every row of these short lists a child view, so an index from
    // names matches getChildAt.
    lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
    lv.layout(0, 0, 480, 2000);
    return lv.getChildAt(names(cp).indexOf(name));
  }

  /**
   * Waits afterwards because a click may open a group held in another cheat file.
   */
  private static void click(Cheatopedia cp, String name) throws Exception {
    int pos = names(cp).indexOf(name);
    cp.getListView().performItemClick(row(cp, name), pos, pos);
    waitLoad();
  }

  private static void back(Activity a) throws Exception {
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    waitLoad();
  }

  private static int disclaimers() {
    // ProgressDialog is itself an AlertDialog, so it is excluded before titles are compared.
    int n = 0;
    for (Dialog d : ShadowDialog.getShownDialogs())
      if (d instanceof android.app.AlertDialog && !(d instanceof ProgressDialog)
          && "Disclaimer".equals(shadowOf((android.app.AlertDialog) d).getTitle().toString())) n++;
    return n;
  }

  @Test
  public void opensGameByRomIdElseGameListWithDisclaimer() throws Exception {
    // SRCR is a game id the root file knows, so its cheats show directly under its name.
    Cheatopedia cp = open(rom("SRCR"));
    assertTrue(cp.getTitle().toString().endsWith("| Sample Racer"));
    assertEquals(List.of("Infinite Nitro", "Max Money", "Infinite Lives"), names(cp));
    assertEquals(1, disclaimers());

    // ZZZZ is unknown, so the game list shows instead, and this open shows a second disclaimer.
    cp = open(rom("ZZZZ"));
    assertTrue(cp.getTitle().toString().endsWith("| Select Game"));
    assertEquals(List.of("Sample Adventure", "Sample Racer"), names(cp));
    assertEquals(2, disclaimers());

    // Once CheatsRunCount is 4, the next open shows no further disclaimer.
    PreferenceManager.getDefaultSharedPreferences(cp).edit().putInt("CheatsRunCount", 4).commit();
    open(rom("SADV"));
    assertEquals(2, disclaimers());
  }

  @Test
  public void navigatesGroupsOtherFilesAndBack() throws Exception {
    Cheatopedia cp = open(rom("ZZZZ"));
    // Picking a game from the list loads that game's own cheat file.
    click(cp, "Sample Adventure");
    assertEquals("GBA/SampleAdventure.chts", cp.originFile);
    assertEquals(List.of("Max Gold", "Party Cheats"), names(cp));
    click(cp, "Party Cheats");
    assertEquals(List.of("Infinite HP", "Infinite MP"), names(cp));
    // Each BACK goes up one level: from Party Cheats to the game's list, then to the game list
    // from the other file. One more BACK finishes the activity.
    back(cp);
    assertEquals(List.of("Max Gold", "Party Cheats"), names(cp));
    back(cp);
    assertEquals(List.of("Sample Adventure", "Sample Racer"), names(cp));
    assertFalse(cp.isFinishing());
    back(cp);
    assertTrue(cp.isFinishing());
  }

  @Test
  public void applyWritesCheckedCodesAfterGroupCodes() throws Exception {
    File rom = rom("SRCR");
    Cheatopedia cp = open(rom);
    // Clicking two cheats selects them. Apply then writes SRCR.cht beside the ROM with exactly
    // these lines, in this order, and returns RESULT_OK.
    click(cp, "Max Money");
    click(cp, "Infinite Lives");
    shadowOf(cp).clickMenuItem(R.id.applyCheats);
    File cht = new File(tmp.getRoot(), "SRCR.cht");
    assertEquals(List.of("00000000 00000001", "02001234:9F", "02001235:86", "82025BC4 0063"),
        Files.readAllLines(cht.toPath()));
    assertEquals(Activity.RESULT_OK, shadowOf(cp).getResultCode());
    assertTrue(cp.isFinishing());

    cht.delete();
    // A fresh open with nothing clicked writes no file and leaves the result at RESULT_CANCELED.
    cp = open(rom);
    shadowOf(cp).clickMenuItem(R.id.applyCheats);
    assertFalse(cht.exists());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(cp).getResultCode());

    // Neither beside the game nor in the app's storage can the file be written.
    cp = open(rom);
    // A directory at the path of SRCR.cht makes the write beside the game fail.
    assertTrue(cht.mkdir());
    // utils is private, so reflection reaches it to make the fallback path under the app's storage
    // a directory as well.
    java.lang.reflect.Field f = Cheatopedia.class.getDeclaredField("utils");
    f.setAccessible(true);
    new File(((AppHelper) f.get(cp)).getStoragePath(cht.getPath())).mkdirs();
    click(cp, "Max Money");
    ShadowToast.reset();
    shadowOf(cp).clickMenuItem(R.id.applyCheats);
    assertTrue(cp.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(cp).getResultCode());
    // The activity still finishes, cancelled, and a toast names the file.
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed writing SRCR.cht: "));
  }

  @Test
  public void includeOfMissingFileKeepsLaterGroups() throws Exception {
    File f = tmp.newFile("inc.chts");
    // A's include names a file that does not exist, yet B's Note line must still be parsed and end
    // up as its description.
    Files.write(f.toPath(), List.of("[A]", "Include = missing.chts", "[B]", "Note = after"));
    java.util.Map m = open(rom("ZZZZ")).loadCheats(f.getPath());
    assertEquals("after", ((CheatGroup) m.get("B")).description);
  }

  @Test
  public void clearSortAndClose() throws Exception {
    File rom = rom("SRCR");
    Cheatopedia cp = open(rom);
    click(cp, "Max Money");
    // clearCheats unchecks what was clicked and sortCheatsItem orders the rows by name. With
    // nothing checked, Apply writes no file.
    shadowOf(cp).clickMenuItem(R.id.clearCheats);
    assertFalse(cp.findCheat("Max Money", "Sample Racer").enabled);
    shadowOf(cp).clickMenuItem(R.id.sortCheatsItem);
    assertEquals(List.of("Infinite Lives", "Infinite Nitro", "Max Money"), names(cp));
    shadowOf(cp).clickMenuItem(R.id.applyCheats);
    assertFalse(new File(tmp.getRoot(), "SRCR.cht").exists());

    cp = open(rom);
    // The sorted order is still there after reopening.
    assertEquals(List.of("Infinite Lives", "Infinite Nitro", "Max Money"), names(cp));
    click(cp, "Max Money");
    // closeCheats finishes cancelled and writes nothing, even with a cheat clicked.
    shadowOf(cp).clickMenuItem(R.id.closeCheats);
    assertTrue(cp.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(cp).getResultCode());
    assertFalse(new File(tmp.getRoot(), "SRCR.cht").exists());
  }

  @Test
  public void longPressReportsBadCheat() throws Exception {
    Cheatopedia cp = open(rom("SRCR"));
    // The first item of the row's long-press menu reports the cheat and confirms with a toast.
    assertTrue(cp.getListView().showContextMenuForChild(row(cp, "Max Money")));
    shadowOf(Looper.getMainLooper()).idle();
    android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    shadowOf(menu).clickOnItem(0);
    assertEquals(cp.getString(R.string.bad_cheat_reported), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void mainMenuShowsCheatItemsAndStartsCheatScreensWithRom() throws Exception {
    File rom = rom("SRCR");
    // The VersionServer preference is pointed at port 1 of the local host before MainActivity
    // starts.
    PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
        .putString("VersionServer", "http://127.0.0.1:1/versions.txt").commit();
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom))
        .setClassName("com.dalbenor.vgba", "com.dalbenor.emulib.MainActivity");
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
    c.get().openOptionsMenu();
    shadowOf(Looper.getMainLooper()).idle();
    // optionsMenu is private, so it is read by reflection after the menu has been opened.
    java.lang.reflect.Field f = MainActivity.class.getDeclaredField("optionsMenu");
    f.setAccessible(true);
    Menu menu = (Menu) f.get(c.get());
    for (int id : new int[] {R.id.menuCheats, R.id.menuCheatsOn, R.id.menuCheatEditor, R.id.menuCheatopedia})
      assertTrue(menu.findItem(id).isVisible());

    menu.performIdentifierAction(R.id.menuCheatEditor, 0);
    ShadowActivity.IntentForResult r = shadowOf(c.get()).getNextStartedActivityForResult();
    // Both cheat screens are started for a result with request code 1.
    assertEquals(1, r.requestCode);
    assertEquals("com.dalbenor.vgba.CheatEditor", r.intent.getComponent().getClassName());
    menu.performIdentifierAction(R.id.menuCheatopedia, 0);
    r = shadowOf(c.get()).getNextStartedActivityForResult();
    assertEquals(1, r.requestCode);
    // Running Cheatopedia with the started intent shows Sample Racer, so the intent carries the
    // ROM.
    Cheatopedia cp = Robolectric.buildActivity(com.dalbenor.vgba.Cheatopedia.class, r.intent).setup().get();
    waitLoad();
    assertTrue(cp.getTitle().toString().endsWith("| Sample Racer"));
    c.destroy();
  }
}
