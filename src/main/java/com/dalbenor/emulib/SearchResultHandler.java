/*
 * Handler that shows search results. When the progress dialog is still showing and the list is
 * non-null, it sets the title, adds the special entries, shows the list and closes the dialog.
 */
package com.dalbenor.emulib;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import java.util.List;

final class SearchResultHandler extends Handler
{
    final FileChooser fc;
    final ProgressDialog dialog;
    
    SearchResultHandler(FileChooser fc, ProgressDialog dialog) {
        this.fc = fc;
        this.dialog = dialog;
    }

    public final void handleMessage (Message msg)
    {
        // If the dialog was already dismissed, for example by ThreadCancelListener, late results
        // are ignored.
        if (dialog.isShowing()) {
            @SuppressWarnings("unchecked")
            List<FileEntry> files = (List<FileEntry>)msg.obj;
            if (files != null) {
                fc.setTitle(fc.appHelper.appName + " | Search Results");
                FileChooser.addSpecialEntries(fc, files, fc.currentPath);
                fc.updateAdapter(files);
                dialog.dismiss();
            }
        }
    }
}
