/*
 * List adapter that shows each cheat of the editor's list in a row, putting the cheat's toString
 * text into the cheatText view of the given layout. getItem returns the CheatCode itself, so code
 * that reads the selected item gets the cheat object rather than its text.
 */
package com.dalbenor.emulib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public final class CheatListAdapter extends ArrayAdapter {
  private Context context;
  private int layoutRes;
  /**
   * This is the same list passed to the superclass, so a caller that changes it and then calls
   * notifyDataSetChanged sees the change in getView.
   */
  private List<CheatCode> items;

  final CheatEditor cheatEditor;

  public CheatListAdapter(CheatEditor editor, Context context, int layoutRes,
      List<CheatCode> items) {
    super(context, layoutRes, items);
    cheatEditor = editor;
    this.context = context;
    this.layoutRes = layoutRes;
    this.items = items;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if (convertView == null) {
      LayoutInflater inflater = LayoutInflater.from(context);
      view = inflater.inflate(layoutRes, null);
    }

    CheatCode cheat = items.get(position);
    TextView tv = (TextView) view.findViewById(R.id.cheatText);
    tv.setText(cheat.toString());
    return view;
  }

  @Override
  public final Object getItem(int position) {
    return getCheat(position);
  }

  public final CheatCode getCheat(int position) {
    return items.get(position);
  }
}
