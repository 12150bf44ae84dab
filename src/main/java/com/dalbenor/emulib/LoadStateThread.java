package com.dalbenor.emulib;

import android.os.Handler;

/**
 * This thread fetches a state asynchronously from the exchange server.
 */
final class LoadStateThread extends Thread
{
    final StateExchange exchange;
    final ExchangeEntry entry;
    final Handler handler;
    final Runnable callback;

    LoadStateThread(StateExchange exchange, ExchangeEntry entry, Handler handler, Runnable callback)
    {
        super();
        this.exchange = exchange;
        this.entry = entry;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public final void run()
    {
        try
        {
            // Download a state
            entry.fetchState();
        }
        catch (Exception e)
        {
        }

        // Fire the callback
        handler.post(callback);
    }
}
