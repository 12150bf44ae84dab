// Stand-in for the cloud-storage SDK's API class: a small working replacement that keeps the app folder
// in a local directory (system property dropbox.folder, default <java.io.tmpdir>/dropbox-app-folder).
package com.dropbox.client2;

import com.dropbox.client2.android.a;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class a_2 {
	private final a session;

	public a_2(a session) {
		this.session = session;
	}

	/** The session. */
	public a a() {
		return session;
	}

	/** Metadata of a path in the app folder, with its children when list is set; a missing path throws. */
	public e a(String path, int fileLimit, boolean list) throws IOException {
		File file = file(path);
		if (!file.exists()) {
			throw new FileNotFoundException(path);
		}
		e entry = new e(file);
		if (list && file.isDirectory()) {
			File[] children = file.listFiles();
			Arrays.sort(children);
			entry.n = new ArrayList<e>();
			for (File child : children) {
				entry.n.add(new e(child));
			}
		}
		return entry;
	}

	/** An upload of length bytes of in to path; a() stores it, replacing any file there. */
	public h a(String path, InputStream in, long length) {
		return new h(file(path), in, length);
	}

	/** Copies the file at path into out; a missing path throws. */
	public void a(String path, OutputStream out) throws IOException {
		InputStream in = new FileInputStream(file(path));
		try {
			copy(in, out, Long.MAX_VALUE);
		} finally {
			in.close();
		}
	}

	static File file(String path) {
		File root = new File(System.getProperty("dropbox.folder",
				new File(System.getProperty("java.io.tmpdir"), "dropbox-app-folder").getPath()));
		root.mkdirs();
		return new File(root, path);
	}

	static void copy(InputStream in, OutputStream out, long max) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while (max > 0 && (count = in.read(buffer, 0, (int) Math.min(buffer.length, max))) > 0) {
			out.write(buffer, 0, count);
			max -= count;
		}
	}
}
