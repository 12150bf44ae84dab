/*
 * Background thread that walks the storage tree for files that match the search regex or end in
 * .zip. Unless it is interrupted, it sorts the results and sends them to the handler as message 1.
 */
package com.dalbenor.emulib;

import android.os.Handler;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

final class FileSearchThread extends Thread
{
    final FileChooser fc;
    final String regex;
    final Handler handler;

    FileSearchThread(FileChooser fc, String regex, Handler handler) {
        this.fc = fc;
        this.regex = regex;
        this.handler = handler;
    }
    
    /**
     * Recurses into every accepted directory and adds each file to the shared list. After an
     * interrupt, each further call returns at once; a listing error skips the rest of that
     * directory.
     */
    private List collectFiles(FileFilter filter, File root, List files)
    {
        if (!isInterrupted()) {
            try {
                File[] children = root.listFiles(filter);
                if (children != null) {
                    for (File f : children) {
                        if (f.isDirectory())
                            collectFiles(filter, f, files);
                        else files.add(new FileEntry(fc, f));
                    }
                }
            } catch (Exception e) {}
        }
        return files;
    }
    
    public final void run()
    {   
        // The (?i) flag makes only the zip alternative ignore case, so GAME.ZIP matches; the user
        // regex is matched as given.
        Pattern pattern = Pattern.compile("(" + regex + ")|(.*\\.(?i)zip)");
        FileFilter searchFilter = new SearchFileFilter(this, pattern);
        // Searches /storage when it exists, otherwise /mnt.
        File root = new File("/storage");
        if (!root.exists())
            root = new File("/mnt");
        List files = collectFiles(searchFilter, root, new ArrayList());
        // An interrupted search sends nothing, so the handler never receives partial results.
        if (!isInterrupted()) {
            Collections.sort(files);
            handler.sendMessage(handler.obtainMessage(1, files));
        }
    }
}
