/*
 * Draws the palette editor's colour list. The ArrayList it is given is the ArrayAdapter's backing
 * list and the source for getColorEntry, so entries changed in it show after notifyDataSetChanged.
 */
package com.dalbenor.emulib;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * This shows the palette colours, one row per colour: a swatch, the name and "#RRGGBB".
 */
final class ColorListAdapter extends ArrayAdapter
{
    final PaletteEditor editor;
    private ArrayList colors;
    private Context context;
    private int rowLayout;

    ColorListAdapter(PaletteEditor editor, Context context, int rowLayout, ArrayList items)
    {
        super(context, rowLayout, items);
        this.editor = editor;
        this.colors = items;
        this.context = context;
        this.rowLayout = rowLayout;
    }

    public final ColorEntry getColorEntry(int i)
    {
        return (ColorEntry)colors.get(i);
    }

    @Override
    public final Object getItem(int i)
    {
        return getColorEntry(i);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        // The swatch ORs in 0xFF000000 to make the colour opaque, and "#%06X" prints six hex
        // digits, so 0x00FF80 shows as #00FF80.
        ColorEntry entry = getColorEntry(position);

        // A row is inflated only when there is none to reuse. Shading, swatch, name and text are
        // then set on every call, because a reused row still shows its last position.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(rowLayout, null);

        // Shade every other row
        convertView.setBackgroundColor((position & 1) != 0 ? 0x40000000 : 0);

        ((ImageView)convertView.findViewById(R.id.entryImage)).setImageDrawable(new ColorDrawable(entry.color | 0xFF000000));
        ((TextView)convertView.findViewById(R.id.entryTitle)).setText(entry.name);
        ((TextView)convertView.findViewById(R.id.entryDetail)).setText(String.format("#%06X", entry.color));
        return convertView;
    }
}
