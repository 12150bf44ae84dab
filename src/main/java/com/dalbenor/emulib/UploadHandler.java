/*
 * Handler that shows each upload result in the progress dialog, advancing the bar for the first
 * three messages and dismissing the dialog on the fourth.
 */
package com.dalbenor.emulib;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

final class UploadHandler extends Handler
{
    final FileChooser fc;
    final ProgressDialog dialog;
    int count = 0;
    
    UploadHandler(FileChooser fc, ProgressDialog dialog) {
        this.fc = fc;
        this.dialog = dialog;
    }
    
    public final void handleMessage (Message msg)
    {
        // An arg1 of 1 means success, and obj is the item name shown in quotes.
        dialog.setMessage((msg.arg1==1 ? "Uploaded '" : "Failed to upload '") + msg.obj + "'");
        if (++count < 4)
            dialog.incrementProgressBy(1);
        else dialog.dismiss();
    }
}
