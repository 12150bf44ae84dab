/*
 * Handler that turns a Dropbox listing result into chooser entries. On success it keeps the
 * matching children, sets the title, adds the special entries and shows the list; on failure it
 * shows a toast.
 */
package com.dalbenor.emulib;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dropbox.client2.e;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

final class DropboxListHandler extends Handler
{
    final FileChooser fc;
    final ProgressDialog dialog;
    
    DropboxListHandler(FileChooser fc, ProgressDialog dialog) {
        this.fc = fc;
        this.dialog = dialog;
    }

    public final void handleMessage (Message msg)
    {
        // An arg1 of 1 marks success, and obj then holds the child list.
        if (msg.arg1 == 1) {
            @SuppressWarnings("unchecked")
            List<e> children = (List<e>)msg.obj;
            Pattern pattern = Pattern.compile(fc.filePattern);
            List<FileEntry> files = new ArrayList<FileEntry>();
            for (e de : children) {
                // Keeps only children whose d flag is false and whose a() value fully matches the
                // chooser's filePattern.
                if (!de.d && pattern.matcher(de.a()).matches())
                    files.add(new FileEntry(fc, de));
            }
            fc.setTitle(fc.appHelper.appName + " | DropBox Contents");
            FileChooser.addSpecialEntries(fc, files, fc.currentPath);fc.updateAdapter(files);
            dialog.dismiss();
        } else Toast.makeText(fc.getBaseContext(), fc.getString(R.string.dropbox_list_failed), Toast.LENGTH_SHORT).show();
    }
}
