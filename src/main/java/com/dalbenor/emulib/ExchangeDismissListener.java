/*
 * A dialog button handler that only closes the dialog it is attached to; the exchange it holds is
 * not read here.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

/**
 * This listener simply dismisses the dialog.
 */
final class ExchangeDismissListener implements DialogInterface.OnClickListener
{
    final StateExchange exchange;

    ExchangeDismissListener(StateExchange exchange)
    {
        this.exchange = exchange;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
