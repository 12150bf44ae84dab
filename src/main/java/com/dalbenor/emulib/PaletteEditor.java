/*
 * Edits a palette of RGB colours kept one per line in a ".pal" file derived from the path of the
 * viewed file. onCreate works out palFilePath, loadPalette parses it into ColorEntry items, and
 * showPalette binds them to a ColorListAdapter. Tapping a row opens a dialog built on the single
 * colorDialogView, where ChangeRGB steps currentColor and showColor redraws it, and
 * ColorConfirmListener or ColorCancelListener handles the outcome. Saving writes the list as
 * "#RRGGBB" lines and returns the file's URI with RESULT_OK, while clearing only empties the list
 * in memory.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaletteEditor extends ListActivity {
    private String filePath;
    private String palFilePath;
    private ArrayList colors;
    ColorListAdapter colorAdapter;
    /**
     * Working value edited by ChangeRGB while a colour dialog is open, as 0xRRGGBB.
     */
    int currentColor;
    /**
     * Inflated once in onCreate and reused by every colour dialog.
     */
    LinearLayout colorDialogView;
    private boolean whiteUi;
    private AppHelper storage;

    private ArrayList loadPalette(String palFilePath) {
        // A whole line must be an optional '#', up to two optional '0's, then exactly six hex
        // digits. For example, "#FF8000", "FF8000" and "#00FF8000" all parse to 0xFF8000, while
        // blank lines, comments, three-digit forms and lines with trailing spaces are skipped.
        final Pattern paletteLinePattern = Pattern.compile("#?0?0?([0-9A-Fa-f]{6})");
        ArrayList localColors = new ArrayList();
        try {
            File palFile = storage.resolveFile(palFilePath);
            FileReader in = new FileReader(palFile);
            BufferedReader br = new BufferedReader(in);
            String curLine;
            while ((curLine = br.readLine()) != null) {
                int curSize = localColors.size();
                ColorEntry colorMatch = null;
                Matcher curMatcher = paletteLinePattern.matcher(curLine);
                if (curMatcher.matches()) {
                    // Names use the count of colours accepted so far, so skipped lines leave no
                    // gaps in the numbering.
                    colorMatch = new ColorEntry("Color " + curSize, Integer
                            .parseInt(curMatcher.group(1), 16));
                }
                if (colorMatch != null) {
                    localColors.add(colorMatch);
                }
            }
            br.close();
        } catch (Exception e) {
            // Any read or parse failure discards colours already read and yields an empty palette.
            localColors = new ArrayList();
        }
        return localColors;
    }

    private static void showColor(View rgbLinear, int color) {
        ImageView color_preview = (ImageView) rgbLinear
                .findViewById(R.id.color_preview);
        // Forcing the alpha byte to 0xFF keeps the preview opaque. For example, 0xFF8000 shows R:
        // FF, G: 80, B: 00.
        color_preview.setImageDrawable(new ColorDrawable(color | 0xFF000000));
        TextView tvr = (TextView) rgbLinear.findViewById(R.id.red_text);
        tvr.setText(String.format("R: %02X", (color >> 16) & 0xFF));
        TextView tvg = (TextView) rgbLinear.findViewById(R.id.green_text);
        tvg.setText(String.format("G: %02X", (color >> 8) & 0xFF));
        TextView tvb = (TextView) rgbLinear.findViewById(R.id.blue_text);
        tvb.setText(String.format("B: %02X", color & 0xFF));
    }

    private void showPalette(ArrayList readColors) {
        colorAdapter = new ColorListAdapter(this, this,
                whiteUi ? R.layout.exchange_row_white : R.layout.exchange_row, readColors);
        this.setListAdapter(colorAdapter);
    }

    private boolean savePalette(String palFilePath, ArrayList paletteColors) {
        boolean success = false;
        FileWriter output;
        try {
            // Only a FileNotFoundException retries with the path from getStoragePath. Every other
            // failure makes the method return false.
            try {
                // Only a FileNotFoundException retries with the path from getStoragePath; any
                // other failure makes the method return false.
                output = new FileWriter(palFilePath);
            } catch (FileNotFoundException e1) {
                output = new FileWriter(storage.getStoragePath(palFilePath));
            }
            BufferedWriter out = new BufferedWriter(output);
            try {
                for (Iterator colorIter = paletteColors.iterator(); colorIter.hasNext(); ) {
                    ColorEntry curColor = (ColorEntry) colorIter.next();
                    // The "#%06X" form is one that loadPalette's pattern accepts, so a saved
                    // palette reads back unchanged.
                    out.write(String.format("#%06X\n", curColor.color));
                }
            } finally {
                out.close();
            }
            // Reached only after every line is written and the writer is closed without error.
            success = true;
        } catch (Exception e) {
        }

        return success;
    }

    /**
     * Small steps move one channel by 1, and big steps by 0x10, never past 0 or 0xFF. A big step
     * needs room for a full 0x10. For example, red 0x15 can drop to 0x05 but red 0x0F cannot, and
     * red 0xEF can rise to 0xFF but 0xF0 cannot. An unknown view id returns without redrawing.
     */
    public void ChangeRGB(View view) {
        int vid = view.getId();
        if (vid == R.id.red_down) {
            if ((currentColor & 0xFF0000) > 0) currentColor -= 0x10000;
        } else if (vid == R.id.red_up) {
            if ((currentColor & 0xFF0000) < 0xFF0000) currentColor += 0x10000;
        } else if (vid == R.id.green_down) {
            if ((currentColor & 0xFF00) > 0) currentColor -= 0x100;
        } else if (vid == R.id.green_up) {
            if ((currentColor & 0xFF00) < 0xFF00) currentColor += 0x100;
        } else if (vid == R.id.blue_down) {
            if ((currentColor & 0xFF) > 0) currentColor--;
        } else if (vid == R.id.blue_up) {
            if ((currentColor & 0xFF) < 0xFF) currentColor++;
        } else if (vid == R.id.red_down_big) {
            if ((currentColor & 0xFF0000) > 0xF0000) currentColor -= 0x100000;
        } else if (vid == R.id.red_up_big) {
            if ((currentColor & 0xFF0000) < 0xF00000) currentColor += 0x100000;
        } else if (vid == R.id.green_down_big) {
            if ((currentColor & 0xFF00) > 0xF00) currentColor -= 0x1000;
        } else if (vid == R.id.green_up_big) {
            if ((currentColor & 0xFF00) < 0xF000) currentColor += 0x1000;
        } else if (vid == R.id.blue_down_big) {
            if ((currentColor & 0xFF) > 0xF) currentColor -= 0x10;
        } else if (vid == R.id.blue_up_big) {
            if ((currentColor & 0xFF) < 0xF0) currentColor += 0x10;
        } else {
            return;
        }
        showColor(colorDialogView, currentColor);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sets the same ListView, with its adapter and loaded colours, as the content again.
        this.setContentView(getListView());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaving with Cancel or Back keeps this cancelled result; only a successful save replaces
        // it.
        setResult(Activity.RESULT_CANCELED);
        storage = new AppHelper(this);
        colorDialogView = (LinearLayout) LinearLayout.inflate(this,
                R.layout.rgb_dialog, null);
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(this);
        whiteUi = settings.getBoolean("WhiteUI", false);
        Intent callingIntent = getIntent();
        if (Intent.ACTION_VIEW.equals(callingIntent.getAction())) {
            filePath = callingIntent.getData().getEncodedPath();
            filePath = Uri.decode(filePath);

            if (filePath == null) filePath = "";
            filePath = filePath.replace("file://", "");
            // The palette file replaces the extension, or is appended if there is none
            if (filePath.matches("^.*\\.[^/\\.]*$")) {
                palFilePath = filePath.replaceAll("\\.[^/\\.]*$", ".pal");
            } else {
                palFilePath = filePath + ".pal";
            }
        }
        ListView lv = getListView();
        lv.setBackgroundResource(whiteUi ? R.drawable.white_background : R.drawable.dark_background);
        registerForContextMenu(lv);
        
        colors = loadPalette(palFilePath);
        showPalette(colors);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.palette_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        storage.stopTracking();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.ListActivity#onListItemClick(android.widget.ListView
     * , android.view.View, int, long)
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        ColorEntry curColor = colorAdapter.getColorEntry(position);
        // The dialog edits this copy, not the entry itself, so the entry changes only through the
        // confirm listener it is given.
        currentColor = curColor.color;
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(curColor.name);
        alert.setView(colorDialogView);
        alert.setPositiveButton("Ok", new ColorConfirmListener(this, curColor));
        alert.setNegativeButton("Cancel", new ColorCancelListener(this));
        // Dismissing with Back goes to the same cancel handling as the Cancel button.
        alert.setOnCancelListener(new ColorCancelListener(this));
        // Redrawn before showing because the reused view may still show the previously edited
        // colour.
        showColor(colorDialogView, currentColor);
        alert.show();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.save_item) {
            if (savePalette(palFilePath, colors)) {
                // The result intent carries the palette file's URI so the caller can load the
                // saved palette.
                setResult(Activity.RESULT_OK, new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(palFilePath))));
                finish();
            } else {
                Toast.makeText(this, "Failed writing " + palFilePath, Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.cancel_item) {
            finish();
        } else if (id == R.id.clear_item) {
            // Clearing builds a fresh empty list and adapter; the file stays unchanged until Save.
            colors = new ArrayList();
            showPalette(colors);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
