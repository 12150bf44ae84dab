/*
 * Fills the gallery's caption and status flags for the selected ROM path, and resets them when
 * nothing is selected. Each flag is shown or cleared by whether a companion file exists beside the
 * ROM.
 */
package com.dalbenor.emulib;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * FileGallery's caption and status icons for the selected ROM, as CoverFlowSelectionListener
 * shows them; the list holds the ROM paths themselves.
 */
final class GallerySelectionListener implements AdapterView.OnItemSelectedListener {
	final FileGallery gallery;
	final ArrayList files;

	GallerySelectionListener(FileGallery fg, ArrayList romFiles) {
		gallery = fg;
		files = romFiles;
	}

	@Override
	public final void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		TextView title = (TextView) gallery.container.findViewById(R.id.coverTitle);
		TextView path = (TextView) gallery.container.findViewById(R.id.coverPath);
		TextView name = (TextView) gallery.container.findViewById(R.id.coverName);
		String filename = gallery.adapter.getPath(position);

		// With showRealNames off, or with no known title, the caption falls back to the file name
		// with everything up to the last slash removed.
		String realName = gallery.showRealNames ? gallery.storage.getRomTitle(filename) : null;
		title.setText(realName == null ? filename.replaceAll("^.*/", "") : realName);
		path.setText(new DisplayName(filename).toString());
		name.setText(FileGallery.getFileInfo(filename));
		// Drops the last extension, so "/roms/Game (U).gba" becomes "/roms/Game (U)", the base for
		// the save, cheat, patch and state files.
		String basePath = filename.replaceFirst("\\.[^\\.]*$", "");

		setIcon(R.id.saveIcon, new File(basePath + ".sav").exists() ? R.drawable.flag_save : 0);
		setIcon(R.id.cheatIcon, new File(basePath + ".cht").exists() ? R.drawable.flag_cheat : 0);
		setIcon(R.id.patchIcon, new File(basePath + ".ips").exists() ? R.drawable.flag_patch : 0);
		// The new flag shows when the ROM was modified after the gallery's lastTime.
		setIcon(R.id.recentIcon, new File(filename).lastModified() > gallery.lastTime ? R.drawable.flag_new : 0);
		// The MIDI file takes the full name, for example "Game.gba.mid", not the base path.
		setIcon(R.id.midiIcon, new File(filename + ".mid").exists() ? R.drawable.flag_audio : 0);
		setIcon(R.id.vbaIcon, new File(basePath + ".vba").exists() ? R.drawable.flag_state : 0);
	}

	/**
	 * With no selection the caption shows the app name and the ROM count, and every flag is
	 * cleared.
	 */
	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
		((TextView) gallery.container.findViewById(R.id.coverTitle)).setText(gallery.storage.appName);
		((TextView) gallery.container.findViewById(R.id.coverPath)).setText(null);
		((TextView) gallery.container.findViewById(R.id.coverName)).setText(files.size() + " titles");
		setIcon(R.id.saveIcon, 0);
		setIcon(R.id.cheatIcon, 0);
		setIcon(R.id.patchIcon, 0);
		setIcon(R.id.recentIcon, 0);
		setIcon(R.id.midiIcon, 0);
		setIcon(R.id.vbaIcon, 0);
	}

	/**
	 * Resource id 0 leaves the ImageView empty, which is how a flag is hidden.
	 */
	private void setIcon(int viewId, int drawable) {
		((ImageView) gallery.container.findViewById(viewId)).setImageResource(drawable);
	}
}
