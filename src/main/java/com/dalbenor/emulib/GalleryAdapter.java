/*
 * Supplies the gallery's covers: one ImageView per ROM path, showing the bitmap of that path plus
 * ".box" or ".png", whichever showBAFirst puts first and can be decoded.
 */
package com.dalbenor.emulib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * FileGallery's covers: each ROM shows its ".box" art or its ".png" screenshot, the box art first
 * when showBAFirst is set, else the other one.
 */
public final class GalleryAdapter extends BaseAdapter {
	private Context context;
	private ArrayList paths;
	final FileGallery gallery;

	public GalleryAdapter(FileGallery fg, Context context, ArrayList path) {
		gallery = fg;
		this.context = context;
		paths = path;
	}

	public final String getPath(int position) {
		return (String) paths.get(position);
	}

	@Override
	public final int getCount() {
		return paths.size();
	}

	@Override
	public final Object getItem(int position) {
		return getPath(position);
	}

	@Override
	public final long getItemId(int position) {
		// The item id is the position itself.
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		// New views are 130 by 130 pixel cells that fit the cover inside without cropping.
		if (convertView == null) {
			imageView = new ImageView(context);
			imageView.setLayoutParams(new Gallery.LayoutParams(130, 130));
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		} else {
			imageView = (ImageView) convertView;
		}
		String path = getPath(position);
		// The suffix is added to the whole path: with showBAFirst set, "/roms/Game.gba" tries
		// "/roms/Game.gba.box" and then "/roms/Game.gba.png".
		String first = gallery.showBAFirst ? ".box" : ".png";
		String second = gallery.showBAFirst ? ".png" : ".box";
		Bitmap cover = BitmapFactory.decodeFile(gallery.storage.resolveFile(path + first).getAbsolutePath());
		// decodeFile gives null for a missing or undecodable file, which sends the lookup to the
		// second suffix. If both fail, the null clears the reused view's old image.
		if (cover == null)
			cover = BitmapFactory.decodeFile(gallery.storage.resolveFile(path + second).getAbsolutePath());
		imageView.setImageBitmap(cover);
		return imageView;
	}
}
