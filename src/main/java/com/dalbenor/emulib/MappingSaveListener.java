package com.dalbenor.emulib;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Enumeration;

/**
 * This fires when the user chooses to save key bindings. It writes the
 * mapped keys to the pending preference.
 */
final class MappingSaveListener implements DialogInterface.OnClickListener
{
    final PreferenceTab tab;

    MappingSaveListener(PreferenceTab tab)
    {
        this.tab = tab;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        if (tab.pendingPreference != null)
        {
            // Convert the mapped key codes into a comma-delimited string and save it
            String value = "";

            for (Enumeration e = Collections.enumeration(tab.mappedKeys) ; e.hasMoreElements() ;)
            {
                value += e.nextElement().toString() + (e.hasMoreElements() ? "," : "");
            }

            SharedPreferences.Editor editor = tab.pendingPreference.getEditor();
            editor.putString(tab.pendingPreference.getKey(), value);
            editor.commit();
            tab.pendingPreference = null;
        }

        // Drop the dialog reference
        tab.keyMapDialog = null;
        dialog.dismiss();
    }
}
