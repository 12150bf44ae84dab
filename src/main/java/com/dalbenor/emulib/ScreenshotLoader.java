package com.dalbenor.emulib;

import android.os.Handler;

/**
 * This thread asynchronously grabs screenshot information from the server.
 */
final class ScreenshotLoader extends Thread
{
    final ExchangeListAdapter adapter;
    final ExchangeEntry entry;
    final Handler handler;
    final Runnable callback;

    /**
     * Initialize the loader.
     * 
     * @param adapter owning adapter
     * @param entry entry whose screenshot is fetched
     * @param handler handler to post the callback to
     * @param callback runnable that shows the screenshot
     */
    ScreenshotLoader(ExchangeListAdapter adapter, ExchangeEntry entry, Handler handler, Runnable callback)
    {
        super();
        this.adapter = adapter;
        this.entry = entry;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public final void run()
    {
        try
        {
            // Download the screenshot
            entry.fetchScreenshot();

            // Fire a callback to show the new information
            handler.post(callback);
        }
        catch (Exception e)
        {
        }
    }
}
