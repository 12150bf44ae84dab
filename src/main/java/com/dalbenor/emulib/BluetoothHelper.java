package com.dalbenor.emulib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import java.util.UUID;

/**
 * This class wraps functionality for playing games over Bluetooth.
 */
final class BluetoothHelper
{
    private static BluetoothHelper instance = null;
    private BluetoothServerSocket serverSocket = null;
    private BluetoothSocket socket = null;
    String remoteAddress = null;

    private Thread thread = new Thread(new ConnectTask(this));

    public BluetoothHelper()
    {
    }

    /**
     * Find listening devices
     * @param activity Android context
     * @param receiver receiver to notify subscribers of discovered devices
     * @return true if discovery was requested without error
     */
    public static boolean startDiscovery(Context activity, BroadcastReceiver receiver)
    {
        boolean startedDiscovery = false;

        try
        {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            if (adapter.isDiscovering())
            {
                adapter.cancelDiscovery();
            }

            activity.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            adapter.startDiscovery();
            startedDiscovery = true;
        }
        catch (Exception e)
        {
            Log.i("emulib", "BT Discovery: Failed (" + e.toString() + ")");
        }

        return startedDiscovery;
    }

    /**
     * Open a connection to a Bluetooth device
     * @param address Address of the remote device to connect to,
     * or null to listen for an incoming connection.
     * @return true if connection succeeded
     */
    public final boolean openConnection(String address)
    {
        try
        {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            // Specify an address for the client, or leave address null for the server
            if (address == null)
            {
                Log.i("emulib", "BT Server: Starting...");
                serverSocket = BluetoothAdapter.getDefaultAdapter().listenUsingInsecureRfcommWithServiceRecord("NetPlay", UUID.fromString("65309D78-FE17-10A0-8200-01AE220067C1"));
                socket = serverSocket.accept();
                serverSocket.close();
                serverSocket = null;
            }
            else
            {
                // Connect to the remote device
                Log.i("emulib", "BT Client: Connecting to " + address + "...");
                socket = adapter.getRemoteDevice(address).createInsecureRfcommSocketToServiceRecord(UUID.fromString("65309D78-FE17-10A0-8200-01AE220067C1"));
                adapter.cancelDiscovery();
                socket.connect();
            }

            Log.i("emulib", "BT " + (address != null ? "Client" : "Server") + ": Connection " + (socket != null ? "succeeded" : "failed"));
            return socket != null;
        }
        catch (Exception e)
        {
            Log.i("emulib", "BT " + (address != null ? "Client" : "Server") + ": Connection failed (" + e.toString() + ")");
            try
            {
                if (serverSocket != null) serverSocket.close();
                if (socket != null) socket.close();
            }
            catch (Exception closeError)
            {
            }
            serverSocket = null;
            socket = null;
            return false;
        }
    }
}
