/*
 * Exercises PaletteEditor, which loads a text palette lying beside the ROM and lists its colours.
 * It edits one colour at a time in a dialog of red, green and blue step buttons, and saves, clears
 * or cancels from the menu. The tests build the activity over a ROM path, tap rows through the
 * list shadow and read colours back from colorAdapter.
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
import android.widget.ListView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.robolectric.RuntimeEnvironment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaletteEditorTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private File pal;
  private File dir;

  /** Starts the editor on Hits #1/game.gba as ACTION_VIEW, after writing game.pal unless palText is null. */
  private PaletteEditor open(String palText) throws Exception {
    // Created once per test, so a second open() sees the file the first one saved. The space and #
    // in the name check that the path survives the file URI.
    if (dir == null) dir = tmp.newFolder("Hits #1");
    File rom = new File(dir, "game.gba");
    pal = new File(dir, "game.pal");
    // With null, whatever is already on disk is read, such as the palette saved earlier in the
    // same test.
    if (palText != null) Files.write(pal.toPath(), palText.getBytes(StandardCharsets.US_ASCII));
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom), RuntimeEnvironment.getApplication(), PaletteEditor.class);
    return Robolectric.buildActivity(PaletteEditor.class, i).setup().get();
  }

  private static int color(PaletteEditor e, int row) {
    return e.colorAdapter.getColorEntry(row).color;
  }

  /** Taps a row, presses the given RGB buttons, and returns the dialog. */
  private static AlertDialog edit(PaletteEditor e, int row, int... buttons) {
    ListView lv = e.getListView();
    // Rows must be populated before the shadow can click one.
    shadowOf(lv).populateItems();
    shadowOf(lv).performItemClick(row);
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertTrue(d.isShowing());
    // The step buttons live in colorDialogView, the dialog's custom view.
    for (int b : buttons) e.colorDialogView.findViewById(b).performClick();
    return d;
  }

  private static void press(AlertDialog d, int which) {
    d.getButton(which).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void paletteIsListedEditedSavedAndCleared() throws Exception {
    PaletteEditor e = open("#102030\nnot a colour\n00FF8000\n");
    // The unparsable middle line is skipped, so two entries remain, numbered from Color 0.
    assertEquals(2, e.colorAdapter.getCount());
    assertEquals("Color 1", e.colorAdapter.getColorEntry(1).name);
    // 00FF8000 parses without a #, and its high byte is dropped, giving 0xFF8000.
    assertEquals(0xFF8000, color(e, 1));

    // From 0x102030: red up adds 1 to give 0x11, green big down takes 0x10 to give 0x10, and blue
    // down takes 1 to give 0x2F, hence 0x11102F.
    AlertDialog d = edit(e, 0, R.id.red_up, R.id.green_down_big, R.id.blue_down);
    press(d, DialogInterface.BUTTON_POSITIVE);
    assertEquals(0x11102F, color(e, 0));

    d = edit(e, 0, R.id.red_up_big);
    press(d, DialogInterface.BUTTON_NEGATIVE);
    assertEquals(0x11102F, color(e, 0));

    d = edit(e, 1, R.id.blue_up);
    // Back also closes the dialog without applying the pending step.
    d.onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(d.isShowing());
    assertEquals(0xFF8000, color(e, 1));
    press(edit(e, 1), DialogInterface.BUTTON_NEGATIVE);
    // Save writes each colour as #RRGGBB in upper case, returns the palette's path as the result
    // data and finishes.
    assertTrue(shadowOf(e).clickMenuItem(R.id.save_item));
    assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
    assertEquals(pal.getPath(), shadowOf(e).getResultIntent().getData().getPath());
    assertTrue(e.isFinishing());
    assertEquals("#11102F\n#FF8000\n", new String(Files.readAllBytes(pal.toPath()), StandardCharsets.US_ASCII));

    e = open(null);
    assertEquals(2, e.colorAdapter.getCount());
    // Clear empties the list, and cancel then returns without writing, so the file keeps the saved
    // colours.
    assertTrue(shadowOf(e).clickMenuItem(R.id.clear_item));
    assertEquals(0, e.getListAdapter().getCount());
    assertTrue(shadowOf(e).clickMenuItem(R.id.cancel_item));
    assertEquals(Activity.RESULT_CANCELED, shadowOf(e).getResultCode());
    assertEquals("#11102F\n#FF8000\n", new String(Files.readAllBytes(pal.toPath()), StandardCharsets.US_ASCII));
  }

  @Test
  public void unwritablePaletteKeepsTheEditorOpenAndNoActionOpensEmpty() throws Exception {
    PaletteEditor e = open(null);
    // A directory at the palette's path, and another at the storage path AppHelper derives from
    // it, block writing in both places.
    assertTrue(pal.mkdir());
    assertTrue(new File(new AppHelper(e).getStoragePath(pal.getPath())).mkdirs());
    assertTrue(shadowOf(e).clickMenuItem(R.id.save_item));
    // A failed save leaves the editor open and shows the path in a toast.
    assertFalse(e.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(e).getResultCode());
    assertEquals("Failed writing " + pal.getPath(), ShadowToast.getTextOfLatestToast());
    Intent none = new Intent(RuntimeEnvironment.getApplication(), PaletteEditor.class);
    // Without an action there is no palette to load, so the list starts empty.
    assertEquals(0, Robolectric.buildActivity(PaletteEditor.class, none).setup().get().colorAdapter.getCount());
  }

  @Test
  public void rgbStepsStayInsideTheirChannel() throws Exception {
    PaletteEditor e = open("#F5FF00\n");
    // From 0xF5FF00: red big up would pass 0xFF, so it is skipped, not clamped. Green up and both
    // blue downs would leave 0 to 0xFF, so they are skipped too. Red big down then gives 0xE5 and
    // red down gives 0xE4.
    AlertDialog d = edit(e, 0, R.id.red_up_big, R.id.green_up, R.id.blue_down,
        R.id.blue_down_big, R.id.red_down_big, R.id.red_down);
    press(d, DialogInterface.BUTTON_POSITIVE);
    assertEquals(0xE4FF00, color(e, 0));
  }
}
