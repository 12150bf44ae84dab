/*
 * Handler that drives a progress dialog for a file operation. Message 0 adds arg1 to the progress,
 * message 1 closes the dialog and opens the file at obj, and message 2 closes it and deletes that
 * file.
 */
package com.dalbenor.emulib;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import java.io.File;

final class FileOperationHandler extends Handler
{
    final FileChooser fc;
    final ProgressDialog dialog;
    
    FileOperationHandler(FileChooser fc, ProgressDialog dialog) {
        this.fc = fc;
        this.dialog = dialog;
    }

    public final void handleMessage (Message msg)
    {   
        switch (msg.what) {
            case 0: {// uncompressed
                // In ZipCompressTask's messages, arg1 is the size just written, in whole
                // kilobytes.
                dialog.incrementProgressBy(msg.arg1);
                break;
            }
            case 1: {// finished success
                dialog.dismiss();
                fc.openFile((String)msg.obj);
                break;
            }
            case 2: {// finished fail
                dialog.dismiss();
                new File((String)msg.obj).delete();
                break;
            }
        default:
            break;
        }
    }
}
