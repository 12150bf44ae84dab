/*
 * Records the tapped row as dialogChoice and notifies the list's adapter, so its rows are rebuilt;
 * MainItemAdapter marks the row equal to dialogChoice.
 */
package com.dalbenor.emulib;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

final class ListItemClickListener implements AdapterView.OnItemClickListener {
	
	final MainActivity activity;
	final ListView listView;
	
	ListItemClickListener(MainActivity activity, ListView listView) {
		this.activity = activity;
		this.listView = listView;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		activity.dialogChoice = position;
		((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
	}
}
