package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.preference.Preference;

/**
 * This fires when the user clicks on a key mapping preference.
 * It sets up a dialog that will record key events, until the device back button is pressed.
 */
final class MappingPreferenceClickListener
    implements Preference.OnPreferenceClickListener
{
    final PreferenceTab tab;
    final AlertDialog.Builder builder;

    MappingPreferenceClickListener(PreferenceTab tab, AlertDialog.Builder builder)
    {
        this.tab = tab;
        this.builder = builder;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference)
    {
        // Record the current preference and reset the dialog
        tab.pendingPreference = preference;
        tab.mappedKeys.clear();

        // Set the dialog title to match the preference selected
        tab.keyMapDialog = builder.create();
        tab.keyMapDialog.setTitle(preference.getTitle());
        tab.keyMapDialog.show();
        return true;
    }
}
