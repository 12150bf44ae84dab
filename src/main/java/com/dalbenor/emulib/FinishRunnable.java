/*
 * Closes the given activity; showDialogAndFinish runs it once its dialog is canceled.
 */
package com.dalbenor.emulib;

import android.app.Activity;

final class FinishRunnable implements Runnable {
        final Activity activity;

        FinishRunnable(Activity activity) {
                this.activity = activity;
        }

        @Override
        public final void run () {
          activity.finish ();
        }
}
