package com.dalbenor.emulib;

import android.content.DialogInterface;

/**
 * This fires when the user chooses to not save the selected key bindings.
 * It closes the dialog normally.
 */
final class MappingCancelListener implements DialogInterface.OnClickListener
{
    final PreferenceTab tab;

    MappingCancelListener(PreferenceTab tab)
    {
        this.tab = tab;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        tab.keyMapDialog = null;
        dialog.cancel();
    }
}
