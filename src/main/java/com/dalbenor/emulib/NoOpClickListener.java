/*
 * Gives a dialog button a listener whose onClick does nothing, so pressing that button has no
 * effect beyond the dialog's own default handling.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

/**
 * This click listener will do nothing.
 */
final class NoOpClickListener implements DialogInterface.OnClickListener
{
    final NetPlay netPlay;

    NoOpClickListener(NetPlay netPlay)
    {
        this.netPlay = netPlay;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
    }
}
