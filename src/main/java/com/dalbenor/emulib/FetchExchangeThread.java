/*
 * Runs StateExchange.fetchStateList with the stored name and the exchange's romPath on this worker
 * thread, stores the list in exchange.entries, then posts the callback through the handler so the
 * list can be shown there.
 */
package com.dalbenor.emulib;

import android.os.Handler;

/**
 * This worker thread fetches the exchange state list and then posts a callback.
 */
final class FetchExchangeThread extends Thread
{
    final StateExchange exchange;
    final String name;
    final Handler handler;
    final Runnable callback;

    FetchExchangeThread(StateExchange exchange, String name, Handler handler, Runnable callback)
    {
        super();
        this.exchange = exchange;
        this.name = name;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public final void run()
    {
        try
        {
            exchange.entries = exchange.fetchStateList(name, exchange.romPath);
        }
        catch (Exception e)
        {
        }

        // The callback is posted even when the fetch throws; in that case entries keeps its
        // previous value.
        handler.post(callback);
    }
}
