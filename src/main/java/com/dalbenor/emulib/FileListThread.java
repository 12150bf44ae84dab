/*
 * Background thread that lists one directory through the pattern filter and splits the results
 * into directories and files. It sorts each group, merges them into entries and then posts the
 * runnable to the handler.
 */
package com.dalbenor.emulib;

import android.os.Handler;

import java.io.File;
import java.util.Collections;
import java.util.List;

final class FileListThread extends Thread
{
    final FileChooser fc;
    final File currentDir;
    final PatternFileFilter filter;
    final List entries;
    final List files;
    final Handler handler;
    final Runnable runnable;
    
    FileListThread(FileChooser fc, File currentDir, PatternFileFilter filter, List entries, List files, Handler handler, Runnable runnable) {
        this.fc = fc;
        this.currentDir = currentDir;
        this.filter = filter;
        this.entries = entries;
        this.files = files;
        this.handler = handler;
        this.runnable = runnable;
    }

    public final void run()
    {   
        try {
            for (File f : currentDir.listFiles(filter)) {
                if (f.isDirectory())
                    entries.add(new FileEntry(fc, f));
                else files.add(new FileEntry(fc, f));
            }
        } catch (Exception e) {fc.runOnUiThread(new ListingErrorToast(this, e));}
        Collections.sort(entries);
        Collections.sort(files);
        // Directories come first, each group sorted, and everything ends up in entries.
        entries.addAll(files);
        // The runnable is posted to the handler, so it runs on the handler's thread only after
        // both lists are complete.
        handler.post(runnable);
    }
}
