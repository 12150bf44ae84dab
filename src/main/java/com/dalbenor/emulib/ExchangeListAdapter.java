package com.dalbenor.emulib;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * This is an array adapter for states displayed from the exchange server.
 */
final class ExchangeListAdapter extends ArrayAdapter
{
    final StateExchange exchange;
    private ArrayList items;
    private Context context;
    private int rowLayout;

    /**
     * Initialize the adapter.
     * 
     * @param exchange owning activity
     * @param context context
     * @param rowLayout layout resource ID for each row
     * @param items state entries
     */
    public ExchangeListAdapter(StateExchange exchange, Context context, int rowLayout, ArrayList items)
    {
        super(context, rowLayout, items);
        this.exchange = exchange;
        this.items = items;
        this.context = context;
        this.rowLayout = rowLayout;
    }

    /**
     * Grab the state list entry.
     * 
     * @param i row
     * @return state list entry, or null for the first row
     */
    @Override
    public final Object getItem(int i)
    {
        if (i > 0)
        {
            return items.get(i);
        }

        return null;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        ExchangeEntry entry = null;

        if (position > 0)
        {
            entry = (ExchangeEntry)items.get(position);
        }

        // Recycle views if possible
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(rowLayout, null);
        }

        // Shade every other row
        convertView.setBackgroundColor((position & 1) != 0 ? 0x40000000 : 0);

        // Unpack state information for presentation
        TextView titleView = (TextView)convertView.findViewById(R.id.entryTitle);
        TextView detailView = (TextView)convertView.findViewById(R.id.entryDetail);
        ImageView imageView = (ImageView)convertView.findViewById(R.id.entryImage);

        // Clear existing images before drawing a new one,
        // especially if entry changes from before.
        imageView.setImageBitmap(null);
        imageView.setBackgroundResource(0);

        if (entry == null)
        {
            // Position 0 is not a valid entry, but a label
            titleView.setText(exchange.getString(R.string.exchange_header_title));
            detailView.setText(exchange.getString(R.string.exchange_header_detail));
        }
        else
        {
            // Display the timestamp in local format
            titleView.setText(entry.timestamp > 0 ? DateFormat.getDateTimeInstance().format(new Date(entry.timestamp * 1000)) : "");

            // Show name of saved state, as specified by user
            detailView.setText(entry.name != null ? entry.name : "");

            // Queue up a background thread to grab screen shot if
            // not already present in the entry.
            Handler handler = new Handler();
            Runnable screenshotUpdater = new ScreenshotUpdater(this, imageView, entry);
            Thread screenshotLoader = new ScreenshotLoader(this, entry, handler, screenshotUpdater);
            screenshotLoader.start();
        }

        return convertView;
    }
}
