/*
 * Runs on the handler's thread after ScreenshotLoader has called fetchScreenshot. It puts the
 * entry's cached screenshot into the row's ImageView and sets the frame drawable as its
 * background. If the fetch failed, screenshot is null and only the frame shows.
 */
package com.dalbenor.emulib;

import android.widget.ImageView;

/**
 * This runnable sets the screenshot image from the remote backup entry.
 */
final class ScreenshotUpdater implements Runnable
{
    final ExchangeListAdapter adapter;
    final ImageView imageView;
    final ExchangeEntry entry;

    ScreenshotUpdater(ExchangeListAdapter adapter, ImageView imageView, ExchangeEntry entry)
    {
        this.adapter = adapter;
        this.imageView = imageView;
        this.entry = entry;
    }

    @Override
    public final void run()
    {
        imageView.setImageBitmap(entry.screenshot);
        imageView.setBackgroundResource(R.drawable.frame);
    }
}
