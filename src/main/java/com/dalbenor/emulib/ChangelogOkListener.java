/*
 * The changelog dialog's Ok button; it cancels rather than dismisses, so the cancel listener still
 * runs the caller's callback.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class ChangelogOkListener implements DialogInterface.OnClickListener {
        final AppHelper helper;

        ChangelogOkListener(AppHelper helper) {
                this.helper = helper;
        }

        @Override
        public final void onClick (DialogInterface dialog, int which) {
          dialog.cancel ();
        }
}
