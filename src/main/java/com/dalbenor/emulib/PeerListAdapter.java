package com.dalbenor.emulib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * This implements the visual display of net play availability,
 * using the peer list entry layout.
 */
public final class PeerListAdapter extends ArrayAdapter
{
    final NetPlay netPlay;
    private ArrayList peers;
    private Context context;
    private int rowLayout;

    /**
     * Initialize the view
     * @param netPlay - activity
     * @param context - context
     * @param rowLayout - layout resource ID
     * @param items - initial set of peers to display
     */
    public PeerListAdapter(NetPlay netPlay, Context context, int rowLayout, ArrayList items)
    {
        super(context, rowLayout, items);
        this.netPlay = netPlay;
        this.peers = items;
        this.context = context;
        this.rowLayout = rowLayout;
    }

    /**
     * Access a peer entry
     * @param i - row
     * @return a peer entry
     */
    public final PeerInfo getPeer(int i)
    {
        return (PeerInfo)peers.get(i);
    }

    @Override
    public final Object getItem(int i)
    {
        return getPeer(i);
    }

    // Fill the view with peer data
    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        PeerInfo peer = (PeerInfo)peers.get(position);

        // Recycle the View if possible
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(rowLayout, null);
        }

        // Shade every other row
        convertView.setBackgroundColor((position & 1) != 0 ? 0x40000000 : 0);

        // Peer rows show no image
        convertView.findViewById(R.id.entryImage).setVisibility(View.GONE);

        // Include player name in display
        ((TextView)convertView.findViewById(R.id.entryTitle)).setText(
            (peer.name == null ? "Unknown" : peer.name));

        // Include connection info
        ((TextView)convertView.findViewById(R.id.entryDetail)).setText(
            (peer.address == null ? "Unknown" :
             peer.address + (peer.port > 0 ? ":" + peer.port : "")));
        return convertView;
    }
}
