package com.dalbenor.emulib;

import android.content.DialogInterface;
import android.view.ViewGroup;

/**
 * This fires when the user keeps the colour picked in the RGB dialog: it is stored in the entry
 * and the dialog view is detached so that the next dialog can use it again.
 */
final class ColorConfirmListener implements DialogInterface.OnClickListener
{
    final PaletteEditor editor;
    final ColorEntry entry;

    ColorConfirmListener(PaletteEditor editor, ColorEntry entry)
    {
        this.editor = editor;
        this.entry = entry;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        entry.color = editor.currentColor;
        editor.colorAdapter.notifyDataSetChanged();

        if (editor.colorDialogView.getParent() != null)
            ((ViewGroup)editor.colorDialogView.getParent()).removeView(editor.colorDialogView);
    }
}
