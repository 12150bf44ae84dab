/*
 * Runnable that shows the given progress dialog when it is run, for example after it has been
 * posted to a handler.
 */
package com.dalbenor.emulib;

import android.app.ProgressDialog;

final class ShowDialogRunnable implements Runnable
{
    final FileChooser fc;
    final ProgressDialog dialog;
    
    ShowDialogRunnable(FileChooser fc, ProgressDialog dialog) {
        this.fc = fc;
        this.dialog = dialog;
    }

    public final void run() {
        dialog.show();
    }
}
