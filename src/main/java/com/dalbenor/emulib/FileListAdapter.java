/*
 * Adapts a list of FileEntry objects to file rows and supplies fast-scroll sections. The
 * constructor groups entries by getSortKey, keeping the first position of each key, and sorts the
 * keys with SectionComparator; the SectionIndexer methods translate between those keys and
 * positions. getView fills each row from the entry's label, size text, thumbnail or icon, and flag
 * bits.
 */
package com.dalbenor.emulib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class FileListAdapter extends ArrayAdapter implements SectionIndexer {
	private int itemLayout;
	private List items;
	private String sections[];
	HashMap sectionIndex;
	private Context context;
	final FileChooser chooser;

	public FileListAdapter(FileChooser chooser, Context ctx, int layout, List entries) {
		super(ctx, layout, entries);
		this.chooser = chooser;
		context = ctx;
		itemLayout = layout;
		items = entries;
		sectionIndex = new HashMap();
		// Only the first occurrence of a key is kept, so a section points at the right rows only
		// if entries with equal keys are contiguous; for example, keys A,A,B,A give A→0 and B→2.
		int index = 0;
		for (Iterator iter = items.iterator(); iter.hasNext();) {
			FileEntry fe = (FileEntry) iter.next();
			String sortKey = fe.getSortKey();
			if (!sectionIndex.containsKey(sortKey)) sectionIndex.put(sortKey, index);
			index++;
		}
		// sections and sectionIndex are computed once here and are not updated by setEntry or
		// removeEntry.
		sections = new String[sectionIndex.keySet().size()];
		sections = (String[]) sectionIndex.keySet().toArray(sections);
		Arrays.sort(sections, new SectionComparator(this, chooser));
	}

	public final FileEntry getEntry(int i) {
		return (FileEntry) items.get(i);
	}

	public final List getItems() {
		return items;
	}

	public final boolean setEntry(int i, FileEntry fe) {
		boolean result = false;
		if (i >= 0 && i < items.size()) {
			items.set(i, fe);
			notifyDataSetChanged();
			result = true;
		}
		return result;
	}

	public final boolean removeEntry(int i) {
		boolean result = false;
		if (i >= 0 && i < items.size()) {
			items.remove(i);
			notifyDataSetChanged();
			result = true;
		}
		return result;
	}

	@Override
	public final Object getItem(int position) {
		return getEntry(position);
	}

	public final int getPositionForSection(int section) {
		if (section < 0) section = 0;
		// Out-of-range sections are clamped; for example, section 5 with three sections returns
		// the first position of section 2.
		if (section >= sections.length) section = sections.length - 1;
		Integer i = (Integer) sectionIndex.get(sections[section]);
		return i == null ? 0 : i;
    }

    public final int getSectionForPosition(int position) {
	    if (position < 0) position = 0;
	    if (position >= items.size()) position = items.size() - 1;
	    // Arrays.binarySearch compares in String's natural order, so its result matches only where
	    // that order agrees with SectionComparator's. A miss yields an encoded insertion point, so
	    // -3 becomes 2 and is then clamped to the last section.
	    int i = Arrays.binarySearch(sections, ((FileEntry) items.get(position)).getSortKey());
	    if (i < 0) i = -(i + 1);
	    return i >= 0 ? (i >= sections.length ? sections.length - 1 : i) : 0;
    }

    public final Object[] getSections() {
    	return sections;
    }
    
	public final View getView(int pos, View view, ViewGroup parent) {
		FileEntry it = (FileEntry) items.get(pos);

		// A recycled view that is the chooser's ad container or toolbar is not a row layout, so a
		// fresh row is inflated instead.
		if (view == null || view == chooser.adContainer || view == chooser.toolBar) {
			LayoutInflater vi = LayoutInflater.from(context);
			view = vi.inflate(itemLayout, null);
		}
		// List mode stripes odd rows with translucent black, while grid mode leaves every cell
		// transparent.
		int bgColor = chooser.gridMode || (pos & 1) == 0 ? Color.TRANSPARENT : 0x40000000;
		view.setBackgroundColor(bgColor);
		if (it != null) {
			TextView tv1 = (TextView) view.findViewById(R.id.fileName);
			TextView tv2 = (TextView) view.findViewById(R.id.fileLabel);
			TextView tv3 = (TextView) view.findViewById(R.id.fileInfo);
			ImageView icon = (ImageView) view.findViewById(R.id.fileIcon);
			String p1 = it.getLabel();
			String p2 = it.getSizeText();
			String p3 = "";
			// An empty label puts the size text in fileLabel and leaves fileInfo blank.
			// Directories show the label with no info line, and files show the label followed by
			// the size text.
			if (p1.length() == 0) {
				p1 = "";
			} else if (it.isDirectory()) {
				p2 = p1;
				p3 = "";
			} else {
				p3 = p2;
				p2 = p1;
			}
			if (tv1 != null) tv1.setText(it.getName());
			if (tv2 != null) tv2.setText(p2);
			if (tv3 != null) tv3.setText(p3);
			if (icon != null) {
				// loadThumbnail runs before getFlags, so while the entry's flags are still
				// uncached it probes the .png file on disk anyway.
				Drawable drawable = it.loadThumbnail();
				if (drawable == null) {
					drawable = it.getIcon();
					icon.setScaleType(ImageView.ScaleType.CENTER);
					icon.setMinimumWidth(drawable == null ? 0 : drawable.getIntrinsicWidth() * 2);
					icon.setMinimumHeight(0);
					icon.setBackgroundResource(0);
				} else {
					Display display = chooser.getWindowManager().getDefaultDisplay();
					int height = display.getHeight();
					int width = display.getWidth();
					// The thumbnail width is a third of the shorter screen side, capped at 256. A
					// 480x800 display gives 160, and a 240x160 image then gets height 160*160/240
					// = 106.
					int size = (width < height ? width : height) / 3;
					if (size >= 256) size = 256;
					int w2 = size;
					int h2 = drawable.getIntrinsicWidth() > 0 ?
						drawable.getIntrinsicHeight() * size / drawable.getIntrinsicWidth() : 0;
					icon.setScaleType(ImageView.ScaleType.FIT_XY);
					icon.setMinimumHeight(h2);
					icon.setMinimumWidth(w2);
					icon.setBackgroundResource(R.drawable.frame);
				}
				icon.setImageDrawable(drawable);
			}
			int flags = it.getFlags();
			// Unlike the text views, the six flag images are used without a null check, so
			// itemLayout must define all of them; resource 0 clears an image.
			ImageView image = (ImageView) view.findViewById(R.id.flagSave);
			image.setImageResource((flags & FileEntry.X_SAVE) != 0 ? R.drawable.flag_save : 0);
			image = (ImageView) view.findViewById(R.id.flagCheat);
			image.setImageResource((flags & FileEntry.X_CHEAT) != 0 ? R.drawable.flag_cheat : 0);
			image = (ImageView) view.findViewById(R.id.flagPatch);
			image.setImageResource((flags & FileEntry.X_PATCH) != 0 ? R.drawable.flag_patch : 0);
			image = (ImageView) view.findViewById(R.id.flagNew);
			image.setImageResource((flags & FileEntry.X_NEW) != 0 ? R.drawable.flag_new : 0);
			image = (ImageView) view.findViewById(R.id.flagAudio);
			image.setImageResource((flags & FileEntry.X_AUDIO) != 0 ? R.drawable.flag_audio : 0);
			image = (ImageView) view.findViewById(R.id.flagState);
			image.setImageResource((flags & FileEntry.X_STATE) != 0 ? R.drawable.flag_state : 0);
		}
		return view;
	}
}
