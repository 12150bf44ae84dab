package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * This listener is called for every key event when the user is
 * presented with a dialog to map keys. It is responsible for
 * recording the key binding or merely canceling the dialog.
 */
final class KeyMappingListener implements DialogInterface.OnKeyListener
{
    final PreferenceTab tab;

    KeyMappingListener(PreferenceTab tab)
    {
        this.tab = tab;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        // Translate the event through the input handler, ignoring consumed ones
        if (tab.icadeEnabled)
        {
            if ((event = InputHandler.mapKeyEvent(event)) == null)
            {
                return true;
            }

            keyCode = event.getKeyCode();
        }

        // Only handle key down events here
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
        {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            {
                // Back closes the dialog without saving
                tab.keyMapDialog = null;
                dialog.cancel();
            }
            else
            {
                // Add the key code to the current mapping, and display
                // the number of keys mapped so far
                tab.mappedKeys.add(keyCode);
                ((AlertDialog)dialog).setMessage("Mapped " + tab.mappedKeys.size() + " keys.");
            }
        }

        return true;
    }
}
