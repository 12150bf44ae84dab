package com.dalbenor.emulib;

import android.content.DialogInterface;

/**
 * This dialog listener loads the selected exchange state in a background thread.
 */
final class SelectStateListener implements DialogInterface.OnClickListener
{
    final StateExchange exchange;
    final ExchangeEntry entry;

    SelectStateListener(StateExchange exchange, ExchangeEntry entry)
    {
        this.exchange = exchange;
        this.entry = entry;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        exchange.loadState(entry);
    }
}
