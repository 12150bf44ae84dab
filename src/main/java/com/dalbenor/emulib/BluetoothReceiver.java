package com.dalbenor.emulib;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

// BluetoothReceiver catches Bluetooth peer discoveries.
final class BluetoothReceiver extends BroadcastReceiver {

	final NetPlay netPlay;
	
	BluetoothReceiver(NetPlay netPlay2) {
		super();
		netPlay = netPlay2;
	}

	@Override
	public final void onReceive(Context arg0, Intent arg1) {
		// Only discovery broadcasts are handled. Each discovery appends a peer, so finding the
		// same device again adds a duplicate.
		if (arg1.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
			BluetoothDevice dev =
				(BluetoothDevice) arg1.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			Toast.makeText(arg0, dev.getName() + " - " + dev.getAddress(), Toast.LENGTH_LONG).show();
			netPlay.entries.add(new PeerInfo(netPlay, "Bluetooth " + dev.getName(), dev.getAddress()));
			// The adapter may not exist yet, and then the list is only filled.
			if (netPlay.adapter != null) netPlay.adapter.notifyDataSetChanged();
		}
	}
	
}
