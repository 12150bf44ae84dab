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
		TextView title = (TextView) gallery.container.findViewById(ViewIds.coverTitle);
		TextView path = (TextView) gallery.container.findViewById(ViewIds.coverPath);
		TextView name = (TextView) gallery.container.findViewById(ViewIds.coverName);
		String filename = gallery.gridAdapter.getPath(position);

		String realName = gallery.showRealNames ? gallery.storage.getRomTitle(filename) : null;
		title.setText(realName == null ? filename.replaceAll("^.*/", "") : realName);
		path.setText(new DisplayName(filename).toString());
		name.setText(FileGallery.getFileInfo(filename));
		String basePath = filename.replaceFirst("\\.[^\\.]*$", "");

		setIcon(ViewIds.saveIcon, new File(basePath + ".sav").exists() ? DrawableIds.save : 0);
		setIcon(ViewIds.cheatIcon, new File(basePath + ".cht").exists() ? DrawableIds.cheat : 0);
		setIcon(ViewIds.patchIcon, new File(basePath + ".ips").exists() ? DrawableIds.patch : 0);
		setIcon(ViewIds.recentIcon, new File(filename).lastModified() > gallery.lastTime ? DrawableIds.recent : 0);
		setIcon(ViewIds.midiIcon, new File(filename + ".mid").exists() ? DrawableIds.midi : 0);
		setIcon(ViewIds.vbaIcon, new File(basePath + ".vba").exists() ? DrawableIds.vba : 0);
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
		((TextView) gallery.container.findViewById(ViewIds.coverTitle)).setText(gallery.storage.appName);
		((TextView) gallery.container.findViewById(ViewIds.coverPath)).setText(null);
		((TextView) gallery.container.findViewById(ViewIds.coverName)).setText(files.size() + " titles");
		setIcon(ViewIds.saveIcon, 0);
		setIcon(ViewIds.cheatIcon, 0);
		setIcon(ViewIds.patchIcon, 0);
		setIcon(ViewIds.recentIcon, 0);
		setIcon(ViewIds.midiIcon, 0);
		setIcon(ViewIds.vbaIcon, 0);
	}

	private void setIcon(int viewId, int drawable) {
		((ImageView) gallery.container.findViewById(viewId)).setImageResource(drawable);
	}
}
