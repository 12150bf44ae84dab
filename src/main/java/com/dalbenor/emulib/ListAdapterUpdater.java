package com.dalbenor.emulib;

import android.app.ProgressDialog;

/**
 * This runnable refreshes the exchange list adapter on the UI thread.
 */
final class ListAdapterUpdater implements Runnable
{
    final StateExchange exchange;
    final ProgressDialog progressDialog;

    ListAdapterUpdater(StateExchange exchange, ProgressDialog progressDialog)
    {
        this.exchange = exchange;
        this.progressDialog = progressDialog;
    }

    @Override
    public final void run()
    {
        // Update the view with the fetched state list
        if (exchange.entries != null)
        {
            exchange.adapter = new ExchangeListAdapter(exchange, exchange.getBaseContext(), (exchange.whiteUi ? R.layout.exchange_row_white : R.layout.exchange_row), exchange.entries);
            exchange.setListAdapter(exchange.adapter);
        }

        progressDialog.dismiss();
    }
}
