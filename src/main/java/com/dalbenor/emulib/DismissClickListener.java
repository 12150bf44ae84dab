/*
 * Dialog button handler that closes its dialog, whichever button was pressed.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener
{
    final FileChooser fc;
    
    DismissClickListener(FileChooser fc) {
        this.fc = fc;
    }
    
    public final void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
}
