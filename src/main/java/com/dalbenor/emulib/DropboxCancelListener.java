package com.dalbenor.emulib;

import android.content.DialogInterface;

final class ChooserCancelListener implements DialogInterface.OnCancelListener
{
    final FileChooser fc;

    ChooserCancelListener(FileChooser fc) {
        this.fc = fc;
    }

    public final void onCancel(DialogInterface dialog) {
        // Cancelling the dialog also cancels the pending remote-store operation.
        dialog.dismiss(); fc.remoteStore.cancelAll();
    }
}
