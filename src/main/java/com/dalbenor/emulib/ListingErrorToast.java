/*
 * Runnable, run on the UI thread, that shows a short toast naming the directory a FileListThread
 * failed to list and the exception.
 */
package com.dalbenor.emulib;

import android.widget.Toast;

final class ListingErrorToast implements Runnable
{   
    final FileListThread task;
    final Exception e;
    
    ListingErrorToast(FileListThread task, Exception e) {
        this.task = task;
        this.e = e;
    }

    public final void run() {
        Toast.makeText(task.fc.getBaseContext(), "Failed listing " + task.currentDir.getName() + ": " + e.toString(), Toast.LENGTH_SHORT).show();
    }
}
