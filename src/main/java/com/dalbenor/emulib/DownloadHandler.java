/*
 * UI-thread handler that shows each download result in a progress dialog. Once all expected
 * messages have arrived, it closes the dialog and either launches the entry or refreshes the list.
 */
package com.dalbenor.emulib;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

final class DownloadHandler extends Handler
{
    final FileChooser fc;
    final ProgressDialog dialog;
    final FileEntry fileEntry;
    int count = 0;
    
    DownloadHandler(FileChooser fc, ProgressDialog dialog, FileEntry fileEntry) {
        this.fc = fc;
        this.dialog = dialog;
        this.fileEntry = fileEntry;
    }
    
    public final void handleMessage (Message msg)
    {
        dialog.setMessage((msg.arg1==1 ? "Downloaded '" : "Failed to download '") + msg.obj + "'");
        // Remote entries expect four messages and local ones three; for a local entry the third
        // message makes count 3, which dismisses the dialog.
        if (++count < (fileEntry.isRemote() ? 4 : 3))
            dialog.incrementProgressBy(1);
        else {
            dialog.dismiss();
            if (fileEntry.isRemote())
                fc.launchItem(fileEntry);
            else if (fc.adapter != null)
                fc.adapter.notifyDataSetChanged();
        }
    }
}
