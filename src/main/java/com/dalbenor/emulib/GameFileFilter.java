package com.dalbenor.emulib;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files of a folder that are not cover images (".png" screenshots, ".box" box art).
 */
final class GameFileFilter implements FileFilter {
	GameFileFilter() {
	}

	public final boolean accept(File file) {
		return !file.isDirectory() && !file.getName().matches("(?i).*\\.(png|box)");
	}
}
