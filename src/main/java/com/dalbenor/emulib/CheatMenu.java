package com.dalbenor.emulib;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cheat engine menu screen.
 */
public class CheatMenu extends ListActivity {

    private MenuAdapter adapter;

    /** Mapping between menu item titles and their associated submenu or cheat group */
    HashMap menuMap;
    ArrayList menuStack;

    /** The output path for the cheat file */
    private String outputPath;

    /** Pattern matching a cheat group section line */
    private final Pattern sectionPattern = Pattern.compile("^\\s*\\[(.*)\\]\\s*$", Pattern.CASE_INSENSITIVE);

    /** Pattern matching a generic cheat key/value line */
    private final Pattern keyValuePattern = Pattern.compile("^\\s*([A-Z]+)\\s*=\\s*(.*?)\\s*$", Pattern.CASE_INSENSITIVE);

    /** Pattern matching a code menu item line */
    private final Pattern codePattern = Pattern.compile("^\\s*(.*?)\\s*:\\s*(.*?)\\s*$", Pattern.CASE_INSENSITIVE);

    /** Dialog helper */
    private Dialogs dialogs;

    /**
     * Create a cheat instance from the specified code.
     * 
     * @param code The string to parse
     * @return A cheat instance
     */
    protected Cheat createCheat(String code) { return null; }

    /**
     * Get the cheat file extension.
     * 
     * @return The file extension
     */
    protected String getFileExtension() { return ".cht"; }

    /**
     * Show the specified cheat group.
     * 
     * @param category The cheat group to show
     */
    public final void showMenu(CheatGroup category) {
        this.setTitle(CheatLoadHandler.appTitle + " | " + this.getString(R.string.app_name) + " | " + (category.name.equals("ROOT") ? "Select Game" : category.name));
        adapter = new MenuAdapter(this, this, R.layout.cheat_item, category);
        this.setListAdapter(adapter);
    }

    /**
     * Check if a code is valid.
     * 
     * @param line The code to check
     * @return TRUE if the code is valid, else FALSE
     */
    protected boolean isValidCode(String line) { return false; }

    /**
     * Load a cheats file from the assets.
     * 
     * @param name The local file name
     * @return The cheat file or an empty HashMap
     */
    public final HashMap loadIncludedCheats(String name) {
        try {
            return this.parseCheats(this.getAssets().open(name, AssetManager.ACCESS_BUFFER));
        } catch (Exception e) {
            return new HashMap();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.setContentView(this.getListView());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogs = new Dialogs(this);
        menuStack = new ArrayList();

        // Show the cheats disclaimer
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int count = prefs.getInt("CheatsRunCount", 0);
        if (count < 4) {
            Dialogs.showDialog(this, "Cheats Disclaimer", this.getString(R.string.disclaimer).replace("XXX", "http://emulator-home.example/android"), this.getString(R.string.dialog_button));
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
            edit.putInt("CheatsRunCount", count + 1);
            edit.commit();
        }

        // Get the file being opened
        Intent intent = this.getIntent();
        if (intent.getAction().equals(Intent.ACTION_VIEW)) {
            outputPath = intent.getData().getPath();

            // Replace the file extension
            Matcher matcher = Pattern.compile("\\.\\w+$", Pattern.CASE_INSENSITIVE).matcher(outputPath);
            outputPath = (matcher.find(0) ? matcher.replaceAll(this.getFileExtension()) : outputPath + this.getFileExtension());
        }

        // Load the ROOT set
        this.loadCheats("ROOT", "ROOT.chts");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && menuStack.size() > 1) {
            CheatGroup menu = (CheatGroup) menuStack.get(menuStack.size() - 1);
            CheatGroup parent = (CheatGroup) menuStack.get(menuStack.size() - 2);
            menuStack.remove(menuStack.size() - 1);

            if (menu.code != null && parent.code != null && !menu.code.equals(parent.code)) {
                this.loadCheats(parent.name, parent.code);
            } else {
                this.showMenu(parent);
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Get the title of the menu item
        CheatGroup item = (CheatGroup) menuMap.get(adapter.getItem(position));
        if (item != null) {
            if (item.code != null) {
                this.loadCheats(item.name, item.code);
            } else if (!item.children.isEmpty()) {
                menuStack.add(item);
                this.showMenu(item);
            } else {

                // Aggregate the cheats from the menu stack
                ArrayList cheats = new ArrayList();
                for (Object menu : menuStack) {
                    cheats.addAll((CheatGroup) menu);
                }
                cheats.addAll(item);

                // Write the appropriate cheats
                if (outputPath != null && cheats.size() > 0 && writeCheats(outputPath, cheats)) {
                    Toast.makeText(this, "Activating " + item.name + " cheat...", Toast.LENGTH_SHORT).show();
                    this.finish();
                }
            }
        }
    }

    /** Parse a cheat file.
     *
     * @param input The file to parse.
     * @return A mapping between group names and cheat groups.
     * */
    private HashMap parseCheats(InputStream input) {
        HashMap map = new HashMap();
        BufferedReader br = new BufferedReader(new InputStreamReader(input));
        CheatGroup current = null;

        try {
            String line;
            while ((line = br.readLine()) != null) {
                Matcher section = sectionPattern.matcher(line);

                // Parse sections
                if (section.matches()) {
                    current = new CheatGroup(null, section.group(1), null);
                    map.put(section.group(1), current);
                } else {
                    Matcher keyValue = keyValuePattern.matcher(line);

                    // Parse common values
                    if (current != null && keyValue.matches()) {
                        if (keyValue.group(1).equals("Menu")) {
                            current.children.add(keyValue.group(2));
                        } else if (keyValue.group(1).equals("Note")) {
                            current.description = keyValue.group(2);
                        } else if (keyValue.group(1).equals("File")) {
                            current.code = keyValue.group(2);
                        } else if (keyValue.group(1).equals("Include")) {
                            map.putAll(this.loadIncludedCheats(keyValue.group(2)));
                        } else if (keyValue.group(1).equals("Code")) {
                            Matcher code = codePattern.matcher(keyValue.group(2));

                            // Parse inline code items
                            if (code.matches() && this.isValidCode(code.group(1))) {
                                CheatGroup group = new CheatGroup(null, code.group(2), null);
                                group.add(this.createCheat(code.group(1)));
                                map.put(code.group(2), group);
                                current.children.add(code.group(2));
                            }
                        }
                    } else {

                        // Parse codes
                        if (current != null && this.isValidCode(line)) {
                            current.add(this.createCheat(line));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Stop parsing and keep what was read
        } finally {
            try {
                br.close();
            } catch (Exception e) {
                // Nothing left to read
            }
        }

        return map;
    }

    /**
     * Load a cheats file in the background.
     * 
     * @param name The group name
     * @param path The cheats file
     */
    private void loadCheats(String name, String path) {

        // Show the loading progress dialog
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading " + name + " cheats...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        // Load the cheats in a new thread
        CheatLoadHandler handler = new CheatLoadHandler(this, progressDialog, name, path);
        new Thread(new CheatLoader(this, handler, path)).start();
    }

    /**
     * Write the activated cheats to disk.
     * 
     * @param path The destination path
     * @param cheats The list of cheats
     * @return TRUE if the file was written, else FALSE
     */
    private static boolean writeCheats(String path, ArrayList cheats) {
        if (cheats.size() > 0) {
            try {
                BufferedWriter bw = new BufferedWriter(new FileWriter(path));
                try {
                    for (Object cheat : cheats) {
                        Cheat current = (Cheat) cheat;
                        if (current.isEnabled()) {
                            bw.write(current.toString());
                            bw.newLine();
                        }
                    }
                } finally {
                    bw.close();
                }
                return true;
            } catch (Exception e) {
                // Nothing was written in full
            }
        }
        return false;
    }
}
