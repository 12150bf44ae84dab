package com.dalbenor.emulib;

import android.content.Intent;
import android.preference.Preference;

/**
 * This fires when the user clicks on the layout editor preference
 * and opens the layout editor.
 */
final class LayoutEditorClickListener
    implements Preference.OnPreferenceClickListener
{
    final PreferenceTab tab;

    LayoutEditorClickListener(PreferenceTab tab)
    {
        this.tab = tab;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference)
    {
        // Launch the layout editor
        tab.startActivity(new Intent(tab.getBaseContext(), LayoutEditor.class));
        return true;
    }
}
