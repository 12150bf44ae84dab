/*
 * Cancel listener that closes the dialog and tells the chooser's remote store to cancel all
 * pending operations.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class DropboxCancelListener implements DialogInterface.OnCancelListener
{
    final FileChooser fc;

    DropboxCancelListener(FileChooser fc) {
        this.fc = fc;
    }

    public final void onCancel(DialogInterface dialog) {
        dialog.dismiss(); fc.remoteStore.cancelAll();
    }
}
