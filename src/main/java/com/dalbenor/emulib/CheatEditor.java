/*
 * Shows the codes of a game's cheat file in a list and lets the user add, edit and save them.
 * onCreate builds the cheat path from the game path in a VIEW intent and fills the cheats list,
 * which the adapter displays. Each line is normalised by cleanCode, and only lines that
 * isValidCode accepts become CheatCode objects through createCheatCode. The base class accepts no
 * code, so a subclass must override both methods. Save writes the enabled codes back and finishes
 * with RESULT_OK.
 */
package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the codes of the game's cheat file, one per row, and lets them be added and edited.
 * Save writes them back one per line.
 */
public class CheatEditor extends ListActivity {
	static final int MENU_ADD = 1, MENU_SAVE = 2;
	CheatListAdapter adapter;
	List<CheatCode> cheats;
	private AppHelper utils;
	private String cheatFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		utils = new AppHelper(this);
		cheats = new ArrayList<CheatCode>();
		cheatFile = null;
		// Leaving by any way but Save reports RESULT_CANCELED to the caller.
		setResult(RESULT_CANCELED);

		Intent intent = getIntent();

		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			String gameFile = Uri.decode(intent.getData().getEncodedPath());
			// The extension after the last slash is replaced: "/sd/Game.gba" gives "/sd/Game.cht",
			// while "/sd/my.dir/Game" has none and gives "/sd/my.dir/Game.cht".
			cheatFile = gameFile.matches("^.*\\.[^/\\.]*$") ? gameFile.replaceAll(
				"\\.[^/\\.]*$", getCheatExtension()) : gameFile + getCheatExtension();

			// Lines that are not valid codes are left out.
			try {
				BufferedReader br = new BufferedReader(new FileReader(utils.resolveFile(cheatFile)));
				String line;
				while(null != (line = br.readLine())) {
					line = cleanCode(line);
					if(isValidCode(line)) cheats.add(createCheatCode(line));
				}
				br.close();
			}
			catch(Exception ex) {}
		}

		adapter = new CheatListAdapter(this, this, R.layout.cheat_code_item, cheats);
		setListAdapter(adapter);
	}

	/**
	 * Subclasses override this to accept codes. The base accepts none.
	 */
	protected boolean isValidCode(String code) {
		return false;
	}

	/**
	 * This is only called after isValidCode() accepted the same text.
	 */
	protected CheatCode createCheatCode(String code) {
		return null;
	}

	protected String getCheatExtension() {
		return ".cht";
	}

	private static String cleanCode(String code) {
		// Only spaces are handled, not tabs: "  0200 0000   1234 " becomes "0200 0000 1234".
		return code.replaceAll("^ *", "").replaceAll(" *$", "").replaceAll("  *", " ");
	}

	/**
	 * Puts a valid code at index, or appends it when index is outside the list. Returns the
	 * number of codes taken, 0 if the code is invalid.
	 */
	int setCheat(int index, String text) {
		String code = cleanCode(text);
		if(!isValidCode(code)) return 0;
		// Index -1, as the Add menu passes, always appends.
		if(index >= 0 && index < cheats.size()) cheats.set(index, createCheatCode(code));
		else cheats.add(createCheatCode(code));
		adapter.notifyDataSetChanged();
		return 1;
	}

	private void saveCheats() {
		if(cheatFile == null) return;

		try {
			FileWriter fw;

			// If the path cannot be opened for writing, the path that AppHelper.getStoragePath
			// gives for it is tried.
			try { fw = new FileWriter(cheatFile); }
			catch(FileNotFoundException ex) { fw = new FileWriter(utils.getStoragePath(cheatFile)); }

			BufferedWriter bw = new BufferedWriter(fw);

			for(CheatCode cc : cheats) {
				// Disabled codes are dropped from the saved file.
				if(!cc.isEnabled()) continue;
				bw.write(cc.toString());
				bw.newLine();
			}

			bw.close();
		}
		catch(Exception ex) {}
	}

	private void showCodeDialog(String title, EditText et, android.content.DialogInterface.OnClickListener ok) {
		new AlertDialog.Builder(this).setTitle(title).setView(et)
			.setPositiveButton(android.R.string.ok, ok)
			.setNegativeButton(android.R.string.cancel, null).show();
	}

	@Override
	protected void onListItemClick(ListView lv, View v, int position, long id) {
		super.onListItemClick(lv, v, position, id);
		CheatCode code = adapter.getCheat(position);
		EditText et = new EditText(this);
		et.setText(code.toString());
		showCodeDialog("Edit code", et, new CheatEditClickListener(this, et, code, position));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ADD, Menu.NONE, "Add code");
		menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, "Save");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == MENU_ADD) {
			EditText et = new EditText(this);
			showCodeDialog("Add code", et, new CheatSaveListener(this, -1, et));
		}
		else if(item.getItemId() == MENU_SAVE) {
			saveCheats();
			setResult(RESULT_OK);
			finish();
		}
		else return super.onOptionsItemSelected(item);

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		utils.stopTracking();
	}
}
