/*
 * Cancel listener that closes the dialog and interrupts the given thread; FileSearchThread checks
 * that interrupt, stops searching and sends nothing.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class ThreadCancelListener implements DialogInterface.OnCancelListener
{
    final FileChooser fc;
    final Thread task;

    ThreadCancelListener(FileChooser fc, Thread task) {
        this.fc = fc;
        this.task = task;
    }

    public final void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        task.interrupt();
    }
}
