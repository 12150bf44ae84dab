/*
 * Turns a list of image file paths into square image views for a gallery. Each position maps to
 * the path at that index, and getView decodes that file into either a new or a recycled ImageView.
 */
package com.dalbenor.emulib;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;

public final class CoverFlowAdapter extends BaseAdapter{
	private Context context;
	private ArrayList paths;
	final CoverFlow flow;
	
	public CoverFlowAdapter(CoverFlow cf, Context context, ArrayList path) {
		flow = cf;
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
		// The position doubles as the id, so ids stay stable only while the path list is
		// unchanged.
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		// Only newly made views get the 130-pixel square layout and centre-inside scaling; a
		// recycled view already carries them.
		if (convertView == null) {
			imageView = new ImageView(context);
			imageView.setLayoutParams(new Gallery.LayoutParams(130,
				130));
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		} else {
			imageView = (ImageView) convertView;
		}
		// The file is decoded on every call, including for a recycled view, so each rebind reads
		// the image from storage again.
		imageView.setImageBitmap(BitmapFactory.decodeFile((String) paths.get(position)));
		((BitmapDrawable)imageView.getDrawable()).setAntiAlias(true); 
		return imageView;
	}
}
