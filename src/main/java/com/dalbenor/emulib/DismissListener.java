/*
 * Button listener for showDialogWithCallback; canceling makes the cancel listener run the
 * callback.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
        DismissListener() {
        }

        @Override
        public final void onClick (DialogInterface dialog,int which) {
          dialog.cancel ();
        }
}
