/*
 * Cancel listener for showDialogWithCallback; it runs the callback, if any, whenever the dialog is
 * canceled, including through its button.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class CancelCallbackListener implements DialogInterface.OnCancelListener {
        final Runnable callback;

        CancelCallbackListener(Runnable callback) {
                this.callback = callback;
        }

        @Override
        public final void onCancel (DialogInterface dialog) {
	  if (callback != null) {
	    callback.run ();
	  }
        }
}
