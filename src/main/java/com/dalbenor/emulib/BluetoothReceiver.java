/*
 * Listens for Bluetooth discovery broadcasts and turns each device found into a PeerInfo entry in
 * the shared NetPlay list. It shows the device's name and address in a toast and refreshes the
 * list adapter when one is attached.
 */
package com.dalbenor.emulib;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

// BluetoothReceiver catches Bluetooth peer discoveries.
final class BluetoothReceiver extends BroadcastReceiver {

	final NetPlay netPlay;
	
	BluetoothReceiver(NetPlay netPlay) {
		super();
		this.netPlay = netPlay;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
			BluetoothDevice dev =
				(BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			Toast.makeText(context, dev.getName() + " - " + dev.getAddress(), Toast.LENGTH_LONG).show();
			// There is no duplicate check, so a device reported twice is added twice.
			netPlay.entries.add(new PeerInfo(netPlay, "Bluetooth " + dev.getName(), dev.getAddress()));
			if (netPlay.adapter != null) netPlay.adapter.notifyDataSetChanged();
		}
	}
	
}
