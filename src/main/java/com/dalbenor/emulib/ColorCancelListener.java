package com.dalbenor.emulib;

import android.content.DialogInterface;
import android.view.ViewGroup;

/**
 * This fires when the user drops the colour picked in the RGB dialog, with Cancel or BACK: the
 * entry is left as it was and the dialog view is detached so that the next dialog can use it again.
 */
final class ColorCancelListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
{
    final PaletteEditor editor;

    ColorCancelListener(PaletteEditor editor)
    {
        this.editor = editor;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        onCancel(dialog);
        dialog.cancel();
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        if (editor.colorDialogView.getParent() != null)
            ((ViewGroup)editor.colorDialogView.getParent()).removeView(editor.colorDialogView);
    }
}
