// Stand-in for the cloud-storage SDK: an upload into the local app folder, done by a().
package com.dropbox.client2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class h {
	private final File target;
	private final InputStream in;
	private final long length;

	h(File target, InputStream in, long length) {
		this.target = target;
		this.in = in;
		this.length = length;
	}

	/** Stores the stream's bytes as the target file. */
	public void a() throws IOException {
		target.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(target);
		try {
			a_2.copy(in, out, length);
		} finally {
			out.close();
		}
	}
}
