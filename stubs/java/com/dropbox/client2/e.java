// Stand-in for the cloud-storage SDK: an entry (file or folder) of the local app folder.
package com.dropbox.client2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class e {
	/** Size in bytes. */
	public long a;
	/** Whether it is a folder. */
	public boolean d;
	/** Modification date, EEE, dd MMM yyyy HH:mm:ss Z. */
	public String e;
	/** Client modification date, same format. */
	public String f;
	/** The children of a listed folder, else null. */
	public List<e> n;
	private final String name;

	e(File file) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		name = file.getName();
		d = file.isDirectory();
		a = d ? 0 : file.length();
		e = format.format(new Date(file.lastModified()));
		f = e;
	}

	/** The file name (last part of the path). */
	public String a() {
		return name;
	}
}
