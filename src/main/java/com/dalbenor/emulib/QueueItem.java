/*
 * Holds one queued Dropbox request: its path, a boolean option, and the handler for its result.
 */
package com.dalbenor.emulib;

import android.os.Handler;

final class QueueItem {
	final DropboxManager owner;
	public String path;
	public boolean flag;
	public Handler handler;
	
	public QueueItem(DropboxManager dm, String itemPath, boolean overwrite,
			Handler h) {
		owner = dm;
		path = itemPath;
		flag = overwrite;
		handler = h;
	}
}
