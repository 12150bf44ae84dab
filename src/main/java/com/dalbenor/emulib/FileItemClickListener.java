/*
 * Adapter click listener that forwards each tap to the chooser's onListItemClick with the same
 * view, position and id, and null for the list.
 */
package com.dalbenor.emulib;

import android.view.View;
import android.widget.AdapterView;

final class FileItemClickListener implements AdapterView.OnItemClickListener
{
    final FileChooser fc;

    FileItemClickListener(FileChooser fc) {
        this.fc = fc;
    }

    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        fc.onListItemClick(null, view, position, id);
    }
}
