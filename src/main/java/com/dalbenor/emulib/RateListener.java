/*
 * The changelog dialog's Rate button: it logs the event, opens this app's own store listing, then
 * cancels the dialog so the changelog callback still runs.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class RateListener implements DialogInterface.OnClickListener {
        final AppHelper helper;

        RateListener(AppHelper helper) {
                this.helper = helper;
        }

        @Override
        public final void onClick (DialogInterface dialog,int which) {
          helper.logEvent ("AppRate");
          helper.openMarket (helper.activity.getPackageName (), null);
          dialog.cancel ();
        }
}
