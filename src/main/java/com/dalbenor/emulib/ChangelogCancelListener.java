/*
 * Cancel listener for the changelog dialog in showChangelog. It runs the caller's callback, when
 * non-null, on the back key or after any of the dialog's three buttons.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class ChangelogCancelListener implements DialogInterface.OnCancelListener {
        final AppHelper helper;
        final Runnable callback;

        ChangelogCancelListener(AppHelper helper,Runnable callback) {
                this.helper = helper;
                this.callback = callback;
        }

        @Override
        public final void onCancel (DialogInterface dialog) {
	  if (callback != null) {
	    callback.run ();
	  }
        }
}
