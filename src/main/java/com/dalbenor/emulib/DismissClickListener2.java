package com.dalbenor.emulib;

import android.content.DialogInterface;

/**
 * This listener simply dismisses the dialog.
 */
final class DismissClickListener2 implements DialogInterface.OnClickListener
{
    final StateExchange exchange;

    DismissClickListener2(StateExchange exchange)
    {
        this.exchange = exchange;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
