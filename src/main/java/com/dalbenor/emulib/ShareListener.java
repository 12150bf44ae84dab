/*
 * The changelog dialog's Share button. It passes the subject and text prepared by showChangelog to
 * shareNews with no overlay, so nothing is attached, then cancels the dialog.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class ShareListener implements DialogInterface.OnClickListener {
        final AppHelper helper;
        final String subject;
        final String text;

        ShareListener(AppHelper helper, String subject,String text) {
	  this.helper = helper;
	  this.subject = subject;
	  this.text = text;
        }

        @Override
        public final void onClick (DialogInterface dialog, int which) {
          helper.logEvent ("NewsShare");
          helper.shareNews (subject, text, null);
          dialog.cancel ();
        }
}
