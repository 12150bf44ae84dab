/*
 * Fills the cover-flow info panel when the gallery selection changes. For the selected cover it
 * shows a title, a display path and file info, and it sets six flag icons. The save, cheat, patch
 * and state flags check for files named after the ROM path without its extension. The audio flag
 * appends .mid to the full name. The new flag compares the ROM's modification time with
 * flow.lastTime. When nothing is selected, the panel shows the app name and a title count and
 * clears every icon.
 */
package com.dalbenor.emulib;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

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
		TextView title = (TextView) flow.container.findViewById(R.id.coverTitle);
		TextView path = (TextView) flow.container.findViewById(R.id.coverPath);
		TextView name = (TextView) flow.container.findViewById(R.id.coverName);
		// Cover paths are the ROM path plus .png, so "/roms/game.gba.png" becomes "/roms/game.gba"
		// and later lookups work on the ROM file itself.
		String filename = flow.adapter.getPath(position).replaceAll("\\.png$", "");
		
		// Real names are looked up only when the flow has them enabled; a null result from the
		// lookup also falls through to the plain name.
		String realName = flow.showRealNames? flow.utils.getRomTitle(filename) : null;
		// The fallback keeps only the part after the last slash, so "/roms/game.gba" shows as
		// "game.gba".
		title.setText(realName == null ? filename.replaceAll("^.*/", "") : realName);
		path.setText(new DisplayName(filename).toString());
		name.setText(CoverFlow.getFileInfo(filename));
		// Companion files share the ROM path without its extension
		String basePath = filename.replaceFirst("\\.[^\\.]*$", "");
		
		((ImageView) flow.container.findViewById(R.id.saveIcon))
    			.setImageResource((new File(basePath + ".sav")).exists()
    					? R.drawable.flag_save : 0);
		((ImageView) flow.container.findViewById(R.id.cheatIcon))
				.setImageResource((new File(basePath + ".cht")).exists()
						? R.drawable.flag_cheat : 0);
		((ImageView) flow.container.findViewById(R.id.patchIcon))
				.setImageResource((new File(basePath + ".ips")).exists()
						? R.drawable.flag_patch : 0);
		((ImageView) flow.container.findViewById(R.id.recentIcon))
				.setImageResource((new File(filename)).lastModified() > flow.lastTime
						? R.drawable.flag_new : 0);
		((ImageView) flow.container.findViewById(R.id.midiIcon))
				.setImageResource((new File(filename + ".mid")).exists() ? R.drawable.flag_audio
						: 0);
		((ImageView) flow.container.findViewById(R.id.vbaIcon))
		.setImageResource((new File(basePath + ".vba")).exists() ? R.drawable.flag_state
				: 0);
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
		TextView title = (TextView) flow.container.findViewById(R.id.coverTitle);
		TextView path = (TextView) flow.container.findViewById(R.id.coverPath);
		TextView name = (TextView) flow.container.findViewById(R.id.coverName);
	
		// Icons are cleared with resource 0, which removes any image left from a previous
		// selection.
		title.setText(flow.utils.appName);
		path.setText(null);
		// The count comes from the list given at construction rather than from the adapter.
		name.setText(files.size() + " titles");
		((ImageView) flow.container.findViewById(R.id.saveIcon)).setImageResource(0);
		((ImageView) flow.container.findViewById(R.id.cheatIcon)).setImageResource(0);
		((ImageView) flow.container.findViewById(R.id.patchIcon)).setImageResource(0);
		((ImageView) flow.container.findViewById(R.id.recentIcon)).setImageResource(0);
		((ImageView) flow.container.findViewById(R.id.midiIcon)).setImageResource(0);
		((ImageView) flow.container.findViewById(R.id.vbaIcon)).setImageResource(0);
	}
}
