package com.dalbenor.emulib;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Toast;

/**
 * This listener gets called when a player wishes to connect to the game.
 * 
 * The entered text is stored in shared preferences, either as the player
 * name (when becoming a server) or as the address to connect to. A client
 * returns the address to the caller, while a server registers itself with
 * the server list first.
 */
final class NetPlayConnectListener implements DialogInterface.OnClickListener
{
    final NetPlay netPlay;
    final EditText nameField;
    final boolean isServer;

    /**
     * Initialize netplay connection settings.
     * 
     * @param netPlay activity
     * @param nameField Field containing player name or IP, as allowed by caller
     * @param isServer If true, we are creating a game, instead of joining it
     */
    NetPlayConnectListener(NetPlay netPlay, EditText nameField, boolean isServer)
    {
        this.netPlay = netPlay;
        this.nameField = nameField;
        this.isServer = isServer;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // Grab the entered string
        String name = nameField.getText().toString().replaceAll("\\s*", "");

        // Save the string for later
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(netPlay.getBaseContext()).edit();

        if (isServer)
        {
            netPlay.playerName = name;
            editor.putString("NetPlayName", name);
        }
        else
        {
            netPlay.serverIp = name;
            editor.putString("NetPlayIP", name);
        }

        editor.commit();

        // Continue if we have a name
        if (!name.equals(""))
        {
            Toast.makeText(netPlay.getApplicationContext(),
                isServer ? "Becoming server at " + netPlay.localIp + "..." : "Connecting to " + netPlay.serverIp + "...",
                Toast.LENGTH_LONG).show();

            if (!isServer)
            {
                // Return the address to connect to
                netPlay.setResult(Activity.RESULT_OK, new Intent(netPlay.serverIp));
                netPlay.finish();
            }
            else
            {
                // This is server, register it with the server list
                new ServerRegisterThread(this).start();
            }
        }
    }

}
