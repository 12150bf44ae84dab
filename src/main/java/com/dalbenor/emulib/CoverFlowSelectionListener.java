package com.dalbenor.emulib;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Updates the caption and status icons for the selected cover. Each icon shows only when its
 * companion file exists (recent: when the ROM was modified after flow.lastTime); resource 0 clears
 * it. The MIDI file keeps the full ROM name ("game.nes.mid"), while the others drop the extension
 * ("game.sav").
 */
final class CoverFlowSelectionListener implements AdapterView.OnItemSelectedListener {
	final CoverFlow flow;
	final ArrayList files;

	CoverFlowSelectionListener(CoverFlow cf, ArrayList coverFiles) {
		flow = cf;
		files = coverFiles;
	}

	@Override
	public final void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		TextView title = (TextView) flow.container.findViewById(ViewIds.coverTitle);
		TextView path = (TextView) flow.container.findViewById(ViewIds.coverPath);
		TextView name = (TextView) flow.container.findViewById(ViewIds.coverName);
		// Cover images sit beside their ROMs with ".png" appended, so "/roms/game.nes.png" gives
		// the ROM path "/roms/game.nes".
		String filename = flow.adapter.getPath(position).replaceAll("\\.png$", "");
		
		String realName = flow.showRealNames? flow.utils.getRomTitle(filename) : null;
		// Without a real name, the title falls back to the last path segment, "game.nes".
		title.setText(realName == null ? filename.replaceAll("^.*/", "") : realName);
		path.setText(new DisplayName(filename).toString());
		name.setText(CoverFlow.getFileInfo(filename));
		// Companion files share the ROM path without its extension
		String basePath = filename.replaceFirst("\\.[^\\.]*$", "");
		
		((ImageView) flow.container.findViewById(ViewIds.saveIcon))
    			.setImageResource((new File(basePath + ".sav")).exists()
    					? DrawableIds.save : 0);
		((ImageView) flow.container.findViewById(ViewIds.cheatIcon))
				.setImageResource((new File(basePath + ".cht")).exists()
						? DrawableIds.cheat : 0);
		((ImageView) flow.container.findViewById(ViewIds.patchIcon))
				.setImageResource((new File(basePath + ".ips")).exists()
						? DrawableIds.patch : 0);
		((ImageView) flow.container.findViewById(ViewIds.recentIcon))
				.setImageResource((new File(filename)).lastModified() > flow.lastTime
						? DrawableIds.recent : 0);
		((ImageView) flow.container.findViewById(ViewIds.midiIcon))
				.setImageResource((new File(filename + ".mid")).exists() ? DrawableIds.midi
						: 0);
		((ImageView) flow.container.findViewById(ViewIds.vbaIcon))
		.setImageResource((new File(basePath + ".vba")).exists() ? DrawableIds.vba
				: 0);
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
		// Blanks the caption and clears every icon, so no stale state from the last selection
		// remains.
		TextView title = (TextView) flow.container.findViewById(ViewIds.coverTitle);
		TextView path = (TextView) flow.container.findViewById(ViewIds.coverPath);
		TextView name = (TextView) flow.container.findViewById(ViewIds.coverName);
	
		title.setText(flow.utils.appName);
		path.setText(null);
		// Shows the size of the whole cover list, not a selection.
		name.setText(files.size() + " titles");
		((ImageView) flow.container.findViewById(ViewIds.saveIcon)).setImageResource(0);
		((ImageView) flow.container.findViewById(ViewIds.cheatIcon)).setImageResource(0);
		((ImageView) flow.container.findViewById(ViewIds.patchIcon)).setImageResource(0);
		((ImageView) flow.container.findViewById(ViewIds.recentIcon)).setImageResource(0);
		((ImageView) flow.container.findViewById(ViewIds.midiIcon)).setImageResource(0);
		((ImageView) flow.container.findViewById(ViewIds.vbaIcon)).setImageResource(0);
	}
}
