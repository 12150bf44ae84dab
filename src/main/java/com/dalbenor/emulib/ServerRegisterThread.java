package com.dalbenor.emulib;

import android.app.Activity;
import android.content.Intent;

import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

/**
 * This thread is used to register this device with the server list
 * when starting a new game.
 */
final class ServerRegisterThread extends Thread
{
    final NetPlayConnectListener listener;

    ServerRegisterThread(NetPlayConnectListener listener)
    {
        super();
        this.listener = listener;
    }

    @Override
    public final void run()
    {
        try
        {
            // Register with the server list
            URL url = new URL(listener.netPlay.serverUrl +
                              "?name=" + URLEncoder.encode(listener.netPlay.playerName, "UTF-8") +
                              "&id=" + listener.netPlay.targetPackage +
                              "&server=yes&ip=" + listener.netPlay.localIp);

            // We need to make the request, but don't really care what
            // the response is.
            new InputStreamReader(url.openStream()).close();
        }
        catch (Exception e)
        {
        }

        listener.netPlay.setResult(Activity.RESULT_OK, new Intent(""));
        listener.netPlay.finish();
    }
}
