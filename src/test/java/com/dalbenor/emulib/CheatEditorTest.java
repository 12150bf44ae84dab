/*
 * Drives the vgba cheat editor under Robolectric against a temporary game.gba and its game.cht. It
 * checks which lines load, how adding and editing change the list, what Save writes back, and that
 * bad input changes nothing.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheatEditorTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private File cht;

  private CheatEditor open() throws Exception {
    File rom = tmp.newFile("game.gba");
    cht = new File(tmp.getRoot(), "game.cht");
    // Of these three lines, "not a code" fails both GbaCheat patterns and is dropped on load.
    Files.write(cht.toPath(), List.of("82025BC4 0063", "not a code", "02001234:9F"));
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom));
    return Robolectric.buildActivity(com.dalbenor.vgba.CheatEditor.class, i).setup().get();
  }

  private static List<String> codes(CheatEditor ed) {
    List<String> l = new ArrayList<>();
    for (CheatCode c : ed.cheats) l.add(c.toString());
    return l;
  }

  /**
   * Idles the main looper so the dialog is showing, types into its EditText and presses OK, then
   * idles again so the click's work has run.
   */
  private static void enter(String text) {
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(d).getView()).setText(text);
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void tap(CheatEditor ed, int pos) {
    ListView lv = ed.getListView();
    // Until the ListView is measured and laid out it has no child rows, so getChildAt would return
    // null.
    lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    lv.layout(0, 0, 480, 800);
    lv.performItemClick(lv.getChildAt(pos), pos, pos);
  }

  @Test
  public void addEditAndSave() throws Exception {
    CheatEditor ed = open();
    assertEquals(List.of("82025BC4 0063", "02001234:9F"), codes(ed));

    shadowOf(ed).clickMenuItem(CheatEditor.MENU_ADD);
    // Cleaning trims both ends and squeezes the inner run of spaces, so this is stored as
    // "1A2B3C4D 5E6F7A8B". It is appended because the add dialog passes index -1.
    enter("  1A2B3C4D   5E6F7A8B ");
    tap(ed, 0);
    enter("82025BC4 0001");
    assertEquals(List.of("82025BC4 0001", "02001234:9F", "1A2B3C4D 5E6F7A8B"), codes(ed));

    shadowOf(ed).clickMenuItem(CheatEditor.MENU_SAVE);
    // All three codes are enabled, so each is written, in list order.
    assertEquals(List.of("82025BC4 0001", "02001234:9F", "1A2B3C4D 5E6F7A8B"), Files.readAllLines(cht.toPath()));
    assertEquals(Activity.RESULT_OK, shadowOf(ed).getResultCode());
    assertTrue(ed.isFinishing());
  }

  @Test
  public void invalidCodeShowsToastAndChangesNothing() throws Exception {
    CheatEditor ed = open();
    tap(ed, 0);
    enter("XYZ");
    assertEquals(ed.getString(R.string.invalid_code), ShadowToast.getTextOfLatestToast());
    ShadowToast.reset();
    shadowOf(ed).clickMenuItem(CheatEditor.MENU_ADD);
    // This input has only seven address digits, so rawPattern's eight-digit start rejects it.
    enter("0200123:FF");
    assertEquals(ed.getString(R.string.invalid_code), ShadowToast.getTextOfLatestToast());
    assertEquals(List.of("82025BC4 0063", "02001234:9F"), codes(ed));
  }
}
