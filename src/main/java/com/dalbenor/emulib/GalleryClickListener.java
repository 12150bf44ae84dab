package com.dalbenor.emulib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import java.io.File;

/**
 * Returns the tapped ROM to the caller. The gallery lists ROM paths, so nothing is stripped.
 */
final class GalleryClickListener implements AdapterView.OnItemClickListener {
	final FileGallery gallery;

	GalleryClickListener(FileGallery fg) {
		gallery = fg;
	}

	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String path = gallery.adapter.getPath(position);
		gallery.setResult(Activity.RESULT_OK, new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path))));
		gallery.finish();
	}
}
