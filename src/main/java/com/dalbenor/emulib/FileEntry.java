package com.dalbenor.emulib;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * Metadata for one row in the file chooser. Sorting, section keys and flags all depend on settings
 * of the owning chooser.
 */
public final class FileEntry implements Comparable {

	// Flags returned by getFlags()
	static final int X_SAVE = 1;		// a .sav file exists
	static final int X_CHEAT = 2;		// a .cht file exists
	static final int X_PATCH = 4;		// an .ips file exists
	static final int X_NEW = 8;			// modified after the chooser's last time
	static final int X_AUDIO = 16;		// a .mid file exists
	static final int X_STATE = 32;		// a .vba file exists
	static final int X_THUMB = 64;		// a .png thumbnail exists
	/**
	 * Marks the flags as computed, so a zero result is not recomputed. getFlags never returns this
	 * bit.
	 */
	static final int X_CACHED = 0x10000;	// flags have been computed

	private int flags;		// caches X_ flag values
	
	private String path;	// full path name
	private String name;	// simple file name
	final FileChooser chooser;
	
	private long size;		// file size, in bytes
	private long modified;	// last modification time
	boolean directory; // does this entry represent a directory?
	private String label;	// optional "pretty" label, if any
	private String sizeText; // pre-formatted size text, to save time when drawing text
	private boolean remote;	// true if this is a shared Dropbox file
	private SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
	Drawable icon;	// Android icon to show in the file list, if any

	/** Create a FileEntry representing a file's meta data. */
	public FileEntry(FileChooser chooser, File file) {
		this.chooser = chooser;
		path = file.getAbsolutePath();
		name = file.getName();
		size = file.length();
		modified = file.lastModified();
		icon = null;
		label = null;
		sizeText = null;
		directory = file.isDirectory();
		remote = false;
		flags = 0;
		// The first filter whose pattern matches the name supplies the icon, and later matches are
		// ignored.
		for (int i=0; i < chooser.filters.size(); i++) {
			FileTypeFilter filter = (FileTypeFilter) chooser.filters.get(i);
			if (filter.pattern.matcher(name).matches()) {
				icon = filter.icon;
				break;
			}
		}
		// Directories that no filter matches get the folder icon.
		if (icon == null && directory) {
			icon = chooser.getResources().getDrawable(R.drawable.folder);
		}
		// Only the name is replaced, so sorting and section keys use the real name while the path
		// keeps the file on disk.
		if (chooser.showRealNames && path != null && !directory) {
			String realName = chooser.appHelper.getRomTitle(path);
			name = realName == null ? name : realName;
		}
	}
	
	/** Create a FileEntry representing a shared Dropbox file, taken from the given Entry. */
	public FileEntry(FileChooser chooser, com.dropbox.client2.e e) {
		this.chooser = chooser;
		// Remote entries point into the cache directory under their Dropbox name.
		path = chooser.getCacheDir().getAbsolutePath() + '/' + e.a();
		name = e.a();
		size = e.a;
		modified = 0;
		icon = null;
		label = null;
		sizeText = null;
		directory = e.d;
		remote = true;
		flags = 0;
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		try {
			// A missing or unparseable date leaves modified at 0.
			modified = dateFormat.parse(e.e).getTime();
		} catch (Exception ignored) {
		}
		for (int i=0; i < chooser.filters.size(); i++) {
			FileTypeFilter filter = (FileTypeFilter) chooser.filters.get(i);
			if (filter.pattern.matcher(name).matches()) {
				icon = filter.icon;
				break;
			}
		}
		if (icon == null && directory) {
			icon = chooser.getResources().getDrawable(R.drawable.folder);
		}
	}
	
	/** Create a FileEntry with the given name, label, path and icon. */
	public FileEntry(FileChooser chooser, String name, String label, String path, Drawable icon) {
		this.chooser = chooser;
		this.name = name;
		this.label = label;
		this.path = path;
		this.icon = icon;
		sizeText = null;
		directory = false;
		remote = false;
		flags = 0;
		size = 0;
		modified = 0;
	}

	/** Mark the given entry as a directory. */
	static boolean markDirectory(FileEntry entry) {
		entry.directory = true;
		return true;
	}
	
	/** Get this entry's file name. */
	public final String getName() {
		return name;
	}
	
	/** Get this entry's path name. */
	public final String getPath() {
		return path;
	}

	/** Get this entry's icon, or null if there is none. */
	public final Drawable getIcon() {
		return icon;
	}

	/** For sorting by name or by date. */
	@Override
	public final int compareTo(Object other) {
		FileEntry fe = (FileEntry) other;
		if (name == null) throw new IllegalArgumentException();
		int order = 0;
		// Name order ignores case. Date order puts newer entries first, and equal times compare as
		// 0.
		if (!chooser.sortByDate) {
			order = name.compareToIgnoreCase(fe.name);
		} else if (modified < fe.modified) {
			order = 1;
		} else if (modified > fe.modified) {
			order = -1;
		}
		return order;
	}

	/** Check if this entry represents a directory or not. */
	public final boolean isDirectory() {
		return directory;
	}

	/** @return true if this entry is a shared Dropbox file. */
	public final boolean isRemote() {
		return remote;
	}
	
	/** Get a nicer display name for this file. */
	public final String getLabel() {
		// The label is computed once and cached. An entry without a path gets an empty label.
		if (label == null) {
			if (path != null) {
				label = new DisplayName(path).toString();
			} else {
				label = "";
			}
		}
		return label;
	}

	/** Return human-readable size and date of this file. */
	public final String getSizeText() {
		if (sizeText == null) {
			if (directory) {
				sizeText = chooser.getString(R.string.directory);
			} else if (size <= 0) {
				sizeText = "";
			} else {
				// 1024 bytes shows as "1024 bytes", 1536 as "1.50kB" and 2621440 as "2.50MB". Only
				// positive sizes get the date appended.
				if (size >= 1048576) {
					sizeText = String.format("%.2f", size / 1024.0 / 1024) + "MB";
				} else if (size > 1024) {
					sizeText = String.format("%.2f", size / 1024.0) + "kB";
				} else {
					sizeText = String.format("%d", size) + " bytes";
				}
				sizeText += " (" + DateFormat.getDateInstance().format(new Date(modified)) + ")";
			}
		}
		return sizeText;
	}

	/** Clears all cached flags values. */
	public final void clearFlags() {
		flags = 0;
	}
	
	/** Check if this file has associated files, like savestates, cheats, etc. */
	public final int getFlags() {
		if ((flags & X_CACHED) == 0) {
			// Directories, zip archives and entries without a path get no flags.
			if (path == null || directory || path.matches("(?i).*\\.zip")) {
				flags = X_CACHED;
			} else {
				// Audio and thumbnail names extend the full path, and the others replace the
				// extension: "/roms/game.gba" gives "/roms/game.gba.png" and "/roms/game.sav".
				String base = path.replaceFirst("\\.[^\\.]*$", "");
				flags = (chooser.appHelper.resolveFile(path + ".mid").exists() ? X_AUDIO : 0) |
						(chooser.appHelper.resolveFile(path + ".png").exists() ? X_THUMB : 0) |
						(chooser.appHelper.resolveFile(base + ".sav").exists() ? X_SAVE : 0) |
						(chooser.appHelper.resolveFile(base + ".vba").exists() ? X_STATE : 0) |
						(chooser.appHelper.resolveFile(base + ".cht").exists() ? X_CHEAT : 0) |
						(chooser.appHelper.resolveFile(base + ".ips").exists() ? X_PATCH : 0) |
						(modified > chooser.lastTime ? X_NEW : 0) | X_CACHED;
			}
		}
		return flags & ~X_CACHED;
	}

	/** Get the section key for this file: its first letter, or its month when sorting by date. */
	public final String getSortKey() {
		// Directories, entries without a path and empty names share the "(Folders)" section.
		String key = "(Folders)";
		if (path != null && !directory && name != null && name.length() > 0) {
			if (chooser.sortByDate) {
				// Date sorting groups entries by year and month, in yyyy-MM form.
				key = monthFormat.format(new Date(modified));
			} else {
				key = name.substring(0, 1).toUpperCase();
			}
		}
		return key;
	}

	/** Load this entry's thumbnail, or return null if there isn't one. */
	final BitmapDrawable loadThumbnail() {
		BitmapDrawable drawable = null;
		// Loading is skipped only when flags were computed and found no thumbnail. Before getFlags
		// has run, the file is checked directly.
		if (!directory && path != null && (flags & (X_THUMB | X_CACHED)) != X_CACHED) {
			try {
				File png = chooser.appHelper.resolveFile(path + ".png");
				if (png.exists()) drawable = new BitmapDrawable(png.getAbsolutePath());
			} catch (Exception e) {
				drawable = null;
			}
		}
		return drawable;
	}
}
