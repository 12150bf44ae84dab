/*
 * Shows a navigable tree of cheat groups for one game and writes the chosen codes to a file beside
 * the game. parseCheats turns cheat text from app assets or the file system into maps of
 * CheatGroup. Groups are looked up in cheatsByKey by name or by "name / parent". loadCheatsAsync
 * starts loading on a new thread. cheatStack holds the path from the root: openCheat pushes, and
 * Back removes two levels and reopens one. saveState and restoreState keep that path in
 * preferences between launches.
 */
package com.dalbenor.emulib;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Cheatopedia extends ListActivity {
	private boolean sortCheats, whiteUi;
	/**
	 * Matches a header such as " [Sonic 2] ", capturing "Sonic 2".
	 */
	private final Pattern sectionPattern = Pattern.compile("^\\s*\\[(.*)\\]\\s*$", Pattern.CASE_INSENSITIVE);
	/**
	 * Letters-only key, e.g. "Note = Fast  " gives "Note" and "Fast"; the match ignores case, but
	 * the keys are later compared exactly.
	 */
	private final Pattern keyValuePattern = Pattern.compile("^\\s*([A-Z]+)\\s*=\\s*(.*?)\\s*$", Pattern.CASE_INSENSITIVE);
	/**
	 * Splits at the first colon: "GG : 00C-2DE" gives "GG" and "00C-2DE".
	 */
	private final Pattern codePattern = Pattern.compile("^\\s*(.*?)\\s*:\\s*(.*?)\\s*$", Pattern.CASE_INSENSITIVE);
	private CheatopediaAdapter adapter;
	HashMap cheatsByKey;	
	private AppHelper utils;

	/**
	 * Compared with a group's code to tell whether that group's file is the one whose groups are
	 * currently loaded.
	 */
	String originFile; 

	private String gameFile, cheatFile, gameId;
	ArrayList cheatStack; // Item 0 is ROOT, followed by the parents in hierarchical order

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		utils = new AppHelper(this);
		cheatStack = new ArrayList();
		originFile = "";
		gameFile = null;
		cheatFile = null;
		gameId = null;
		setResult(RESULT_CANCELED);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		sortCheats = prefs.getBoolean("SortCheats", false);
		whiteUi = prefs.getBoolean("WhiteUI", false);
		int rcount = prefs.getInt("CheatsRunCount", 0);

		if(rcount < 4) { // Show the disclaimer on the first 4 launches
			AppHelper.showDialog(this, "Disclaimer", getString(R.string.disclaimer).
				replace("XXX", "http://emulators.example/android"), getString(R.string.dialog_button));
			SharedPreferences.Editor ed = prefs.edit();
			rcount++;
			ed.putInt("CheatsRunCount", rcount);
			ed.commit();
		}

		Intent intent = getIntent();
		String action = intent.getAction();
		
		if (action.equals(Intent.ACTION_VIEW)) {
			gameFile = Uri.decode(intent.getData().getEncodedPath());
			gameFile = (gameFile != null ? gameFile : "").replace("file://", "");
			// The cheat file swaps the game file's extension for getCheatExtension():
			// "/roms/game.gb" gives "/roms/game.cht", while "/roms/game" and "/roms.d/game", with
			// no dot after the last slash, get ".cht" appended.
			cheatFile = gameFile.matches("^.*\\.[^/\\.]*$") ? gameFile.replaceAll(
				"\\.[^/\\.]*$", getCheatExtension()) : gameFile + getCheatExtension();
			gameId = AppHelper.getRomId(gameFile);
		}

		Log.i("emulib", "File '" + gameFile + "' identified as '" + (gameId != null ? gameId : "<NULL>") + "'");

		ListView lv = getListView();
		lv.setBackgroundResource(whiteUi ? R.drawable.white_background : R.drawable.dark_background);
		registerForContextMenu(lv);
		restoreState();	
	}

	/**
	 * In this class no line counts as a code and no CheatCode is built; a subclass overrides both
	 * so parseCheats accepts its code format.
	 */
	protected boolean supportsCodes(String code) {
		return false;
	}
	
	protected CheatCode createCheatCode(String code) {
		return null;
	}
	
	/**
	 * A "[name]" line starts a group keyed by its name, and lines before the first header are
	 * ignored. Under a group, Menu adds a child name, Note sets the description, File sets code
	 * with a leading "/sdcard/" replaced by the external storage path, and ID sets parentName.
	 * Include merges another file's groups, overwriting equal keys. Any other line accepted by
	 * supportsCodes becomes a cheat of the current group. An exception ends parsing but keeps what
	 * was gathered.
	 */
	private HashMap parseCheats(InputStream in, String filename) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line;
		HashMap result = new HashMap();
		CheatGroup current = null;

		try { 
			while(null != (line = reader.readLine())) {
				Matcher section = sectionPattern.matcher(line);

				if(section.matches()) {
					current = new CheatGroup(this, section.group(1), filename);
					result.put(section.group(1), current);
				}
				else {
					Matcher keyValue = keyValuePattern.matcher(line);

					// A Key=Value line whose key fits none of the cases below, such as "menu=x" in
					// another case, is dropped and never reaches supportsCodes.
					if(current != null && keyValue.matches()) {
						if(keyValue.group(1).equals("Menu")) {
							current.children.add(keyValue.group(2));
						}
						else if(keyValue.group(1).equals("Note")) {
							current.description = keyValue.group(2);
						}
						else if(keyValue.group(1).equals("File")) {
							current.code = keyValue.group(2).replaceAll("^/sdcard/", 
								Environment.getExternalStorageDirectory().getAbsolutePath() + "/");
						}
						else if(keyValue.group(1).equals("ID")) {
							current.parentName = keyValue.group(2);
						}
						else if(keyValue.group(1).equals("Include")) {
							HashMap from = loadCheatFile(keyValue.group(2), filename);
							if(from != null) result.putAll(from);
						}
						else if(keyValue.group(1).equals("Code")) {
							// Example: "Code = GG:Infinite lives" under [Sonic] makes a group
							// "Infinite lives" holding one cheat, stores it as "Infinite lives /
							// Sonic" and lists "Infinite lives" as a child of Sonic, which
							// findCheat resolves through that composite key.
							Matcher code = codePattern.matcher(keyValue.group(2));

							if(code.matches() && supportsCodes(code.group(1))) {
								CheatGroup target = new CheatGroup(this, code.group(2), filename);
								target.add(createCheatCode(code.group(1)));
								result.put(code.group(2) + " / " + current.name, target);
								current.children.add(code.group(2));
							}
						}
					}
					else if(current != null && supportsCodes(line)) {
						current.add(createCheatCode(line));
					}		    
				}
			}
		}
		catch(Exception ex) {}
		finally { try { reader.close(); } catch(Exception ex) {} }

		return result;
	}

	/**
	 * Tries path as an app asset, then as a file; it returns null only when both opens throw,
	 * since parseCheats catches its own errors.
	 */
	private HashMap loadCheatFile(String path, String filename) {
		HashMap result = null;

		try { 
			result = parseCheats(this.getAssets().open(path, AssetManager.ACCESS_BUFFER), filename);
		}
		catch(Exception ex) {
			try {
				result = parseCheats(new BufferedInputStream(new FileInputStream(path)), filename);
			}
			catch(Exception ex2) {}
		}

		return result;
	}

	public HashMap loadCheats(String file) {	
		return loadCheatFile(file, file);
	}

	/**
	 * Stores the depth, the game id and each level's name and code under numbered keys, e.g.
	 * CheatSet0 and CheatOrigin0 for the root; a null code removes a stale origin.
	 */
	private void saveState() {
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();

		prefs.putInt("CheatPathLength", cheatStack.size());
		if(gameId != null) prefs.putString("CheatLastID", gameId);
		else prefs.remove("CheatLastID");

		for(int i = 0; i < cheatStack.size(); i++) {
			CheatGroup item = (CheatGroup)cheatStack.get(i);
			prefs.putString("CheatSet" + i, item.name);

			if(item.code != null) prefs.putString("CheatOrigin" + i, item.code);
			else prefs.remove("CheatOrigin" + i);
		}

		prefs.commit();
	}	

	/**
	 * A game id that differs from the saved one starts over with a ROOT group and loads the group
	 * named by the id from ROOT.chts. Otherwise the saved stack is rebuilt, and a missing origin
	 * inherits the level above, starting at ROOT.chts. The last level is then popped and reloaded
	 * by name and code, e.g. saved [ROOT, Sonic] leaves [ROOT] and loads Sonic.
	 */
	private void restoreState() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int len = prefs.getInt("CheatPathLength", 0);
		String parent = "ROOT.chts";
		CheatGroup item;
		String lastId;
		cheatStack.clear();

		lastId = prefs.getString("CheatLastID", null);

		if(gameId != null && (lastId == null || !lastId.equals(gameId))) {
			item = new CheatGroup(this, "ROOT", "ROOT.chts");
			cheatStack.add(item);
			loadCheatsAsync(gameId, "ROOT.chts");
			return;
		}

		for(int i = 0; i < len; i++) {
			String name = prefs.getString("CheatSet" + i, null);
			String origin = prefs.getString("CheatOrigin" + i, parent);
			parent = (name != null ? origin : parent);

			if(name != null) {
				item = new CheatGroup(this, name, origin);
				cheatStack.add(item);
			}
		}

		if(cheatStack.size() == 0) {
			loadCheatsAsync("ROOT", "ROOT.chts");
		}
		else {
			item = (CheatGroup)cheatStack.get(cheatStack.size() - 1);
			cheatStack.remove(cheatStack.size() - 1);
			loadCheatsAsync(item.name, item.code);
		}
	} 

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.cheat_menu, menu);
		menu.findItem(R.id.sortCheatsItem).setChecked(sortCheats);
		return true;
	}

	@Override
	protected void onListItemClick(ListView lv, View v, int position, long id) {
		super.onListItemClick(lv, v, position, id);
		// Entries are resolved under the group on top of the stack, so a code child of that group
		// wins over a same-named plain group.
		CheatGroup node = findCheat(adapter.getEntryName(position), cheatStack.size() > 0 ? 
			((CheatGroup)cheatStack.get(cheatStack.size() - 1)).name : null);
		if(node == null) return;
		// A group from another file is loaded first, and a loaded group with children opens as a
		// submenu. A leaf is toggled in place and its checkbox updated without rebuilding the
		// list.
		if(!(node.code.equals(originFile))) loadCheatsAsync(node.name, node.code);
		else if(!(node.children.isEmpty())) openCheat(node.name);
		else {
			node.enabled = !(node.enabled);
			((CheckBox)v.findViewById(R.id.entryCheck)).setChecked(node.enabled);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if(itemId == R.id.applyCheats) {
			saveState();
			ArrayList cheats = null;

			// Walks up from the root and keeps the first level whose collectCheats result is
			// non-empty.
			for(int i = 0; i < cheatStack.size() && (cheats == null || cheats.size() == 0); i++)
				cheats = ((CheatGroup)cheatStack.get(i)).collectCheats(null);

			// Each enabled code is written as its toString on its own line, and an unopenable path
			// is retried through utils.getStoragePath. The result stays RESULT_CANCELED when
			// nothing was collected, there is no cheat file or writing throws.
			if(cheatFile != null && cheats != null && cheats.size() > 0) {
				String outFile = cheatFile;

				if(cheats.size() > 0) try {
					FileWriter fw;

					try { fw = new FileWriter(outFile); }
					catch(FileNotFoundException ex) { fw = new FileWriter(utils.getStoragePath(outFile)); }

					BufferedWriter bw = new BufferedWriter(fw);

					try {
						for(Object o : cheats) {
							CheatCode cc = (CheatCode)o;
							if(!cc.isEnabled()) continue;
							bw.write(cc.toString());
							bw.newLine();
						}
					}
					finally { bw.close(); }

					// Only a file written in full is announced and handed back.
					Toast.makeText(this, "Activating cheats...", Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
				}
				catch(Exception ex) {
					Toast.makeText(this, "Failed writing " + new File(outFile).getName() + ": " + ex.toString(), Toast.LENGTH_SHORT).show();
				}
			}

			finish();
		}
		else if(itemId == R.id.closeCheats) {
			saveState();
			finish();
		} else if(itemId == R.id.clearCheats) {		
			for(Object o : cheatsByKey.values()) ((CheatGroup)o).enabled = false;
			adapter.notifyDataSetChanged();
		} else if(itemId == R.id.sortCheatsItem) {		
			// The current group is popped and reopened, so openCheat pushes it again with the new
			// ordering; the choice is kept in preferences.
			sortCheats = !item.isChecked();
			item.setChecked(sortCheats);
			CheatGroup node = (CheatGroup)cheatStack.get(cheatStack.size()-1);
			cheatStack.remove(cheatStack.size()-1);
			openCheat(node.name);
			SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
			prefs.putBoolean("SortCheats", sortCheats);
			prefs.commit();
		}
		else {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Tries "key / parent" first, then key alone; a null parent skips the first lookup.
	 */
	final CheatGroup findCheat(String key, String parent) {
		CheatGroup result = parent == null ? null : (CheatGroup)cheatsByKey.get(key + " / " + parent);
		return result == null ? (CheatGroup)cheatsByKey.get(key) : result;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		long off = ((AdapterView.AdapterContextMenuInfo)menuInfo).id;
		String key = adapter.getEntryName((int)off);
		String parent = cheatStack.size() > 0 ? ((CheatGroup)cheatStack.get(cheatStack.size() - 1)).name : null;
		CheatGroup node = findCheat(key, parent);
		// The menu appears only for leaves of the loaded file, the same entries a click toggles.
		if(node == null || !(node.code.equals(originFile)) || !(node.children.isEmpty())) return;
		getMenuInflater().inflate(R.menu.cheat_context_menu, menu);
		menu.setHeaderTitle(utils.appName);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean done = false;
		int itemId = item.getItemId();
		long off = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).id;
		String key = adapter.getEntryName((int)off);
		String parent = cheatStack.size() > 0 ? ((CheatGroup)cheatStack.get(cheatStack.size() - 1)).name : null;
		CheatGroup node = findCheat(key, parent);
		if(node == null) return false;

		if(itemId == R.id.reportBadCheat) {
			utils.logEventWithDetail("BadCheat", (gameId != null ? gameId : "???")
				+ ":" + (node.code != null ? node.code : "???") + ": " 
				+ (node.name != null ? node.name : "???"));
			Toast.makeText(this, getString(R.string.bad_cheat_reported), Toast.LENGTH_LONG).show();
			done = true;
		}

		return done;
	}

	/**
	 * Falls back to a group whose parentName, from an ID line, equals key; with several such
	 * groups the pick follows HashMap iteration order.
	 */
	final CheatGroup findCheatById(String key) {
		CheatGroup node = findCheat(key, null);

		if(node == null) for(Object o : cheatsByKey.values()) {
			CheatGroup test = (CheatGroup)o;
			if(test.parentName == null || !(test.parentName.equals(key))) continue;
			node = test;
			break;
		}

		return node;
	}

	/**
	 * A group whose file is not loaded goes to loadCheatsAsync; otherwise its children become the
	 * list, with fast scroll only when sorted or at ROOT, and it is pushed on top.
	 */
	public final void openCheat(String key) {
		CheatGroup node = findCheatById(key);
		
		if(node == null) return;
		else if(!(node.code.equals(originFile))) loadCheatsAsync(node.name, node.code);
		else {
			setTitle(utils.appName + " | " + getString(R.string.cheatopedia_title) + " | " +
				(node.name.equals("ROOT") ? "Select Game" : node.name));

			if(sortCheats) node.sortChildren();
			adapter = new CheatopediaAdapter(this, this, whiteUi ? R.layout.cheat_item_white : R.layout.cheat_item, node);
			getListView().setFastScrollEnabled(false);
			setListAdapter(adapter);
			getListView().setFastScrollEnabled(sortCheats || key.equals("ROOT"));
			cheatStack.add(node);
		}                                         
	}

	/**
	 * Shows a non-cancelable spinner and parses on a new thread. CheatLoadHandler receives the dialog,
	 * name and file.
	 */
	public final void loadCheatsAsync(final String cheat, final String file) {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setMessage("Loading " + cheat + " cheats...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.show();
		Thread thr = new Thread(new CheatLoadTask(this, new CheatLoadHandler(this, dialog, cheat, file), file));
		thr.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean done = true;

		// With two or more levels, the top and the level below are removed and the lower one is
		// reopened, which puts it back on top. At the root the stack is saved and default handling
		// leaves.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(cheatStack.size() > 1){
				CheatGroup top = (CheatGroup)cheatStack.get(cheatStack.size() - 1);
				CheatGroup prev = (CheatGroup)cheatStack.get(cheatStack.size() - 2);
				cheatStack.remove(cheatStack.size() - 1);
				cheatStack.remove(cheatStack.size() - 1);
				if(prev.code.equals(originFile)) openCheat(prev.name);
				else loadCheatsAsync(prev.name, prev.code);
			}
			else {
				saveState();
				done = super.onKeyDown(keyCode, event);
			}
		}
		else done = super.onKeyDown(keyCode, event);

		return done;
	}

	protected String getCheatExtension() {
		return ".cht";
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		utils.stopTracking();
	}

	@Override
	public void onConfigurationChanged(Configuration newCfg) {
		super.onConfigurationChanged(newCfg);
		setContentView(getListView());
	}	
}
