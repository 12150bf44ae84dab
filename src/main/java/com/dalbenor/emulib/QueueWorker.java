/*
 * Runs on its own thread and waits on itself until a queue has items. It then drains uploads,
 * listings and downloads in that order and posts each result to the item's handler. The message
 * what code is 4 for an upload, 1 for a listing and 2 for a download. arg1 is 1 on success, and
 * obj carries the path or the list.
 */
package com.dalbenor.emulib;

import java.util.List;

final class QueueWorker extends Thread {
	final DropboxManager manager;
	QueueWorker(DropboxManager dm) {
		manager = dm;
	}
	@Override
	public final void run() {
		// The loop runs while the manager still references a worker thread.
		while (manager.workerThread != null) {
			synchronized(this) {
				// Emptiness is checked inside the monitor, and notify is also sent under it, so a
				// wake-up cannot fall between the check and the wait.
				if (manager.uploadQueue.isEmpty() && manager.downloadQueue.isEmpty() &&
						manager.listQueue.isEmpty()) {
					try {
						this.wait();
					} catch (Exception ex) {
						// An interrupt, as cancelAll sends, only ends this wait; the thread stays
						// for later items.
						continue;
					}
				}
			}
			
			// Items added to an earlier queue while a later one is draining are picked up on the
			// next pass of the outer loop.
			while (!manager.uploadQueue.isEmpty()) {
				QueueItem item = (QueueItem) manager.uploadQueue.remove();
				boolean result = manager.uploadFile(item.path, item.flag);
				if (item.handler != null) {
					item.handler.sendMessage(item.handler.obtainMessage(4,
							(result? 1 : 0), 0, item.path));
				}
			}

			while (!manager.listQueue.isEmpty()) {
				QueueItem item = (QueueItem) manager.listQueue.remove();
				List result = manager.listFolder(item.path);
				if (item.handler != null) {
					item.handler.sendMessage(item.handler.obtainMessage(1,
							(result != null? 1 : 0), 0, result));
				}
			}

			while (!manager.downloadQueue.isEmpty()) {
				QueueItem item = (QueueItem) manager.downloadQueue.remove();
				boolean result = manager.downloadFile(item.path, item.flag);
				if (item.handler != null) {
					item.handler.sendMessage(item.handler.obtainMessage(2,
							(result? 1 : 0), 0, item.path));
				}
			}
		}
	}
}
