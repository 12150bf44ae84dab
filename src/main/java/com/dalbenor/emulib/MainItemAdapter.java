/*
 * Shows slot rows in the slot_item layout and delegates each row to MainActivity.getSlotView. The
 * row whose position equals dialogChoice is marked selected, so a negative dialogChoice marks
 * none.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

final class MainItemAdapter extends ArrayAdapter {

	final MainActivity activity;
	private Activity context;
	
	public MainItemAdapter(MainActivity mainActivity, Activity ctx, List items) {
		super(ctx, R.layout.slot_item, items);
		activity = mainActivity;
		context = ctx;
	}

	@Override
	public final View getView(int pos, View view, ViewGroup parent) {
		return MainActivity.getSlotView(activity, view, parent, pos, pos == activity.dialogChoice);
	}

}
