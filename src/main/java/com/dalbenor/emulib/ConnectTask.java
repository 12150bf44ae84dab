/*
 * Runnable that asks the helper to open a connection to its own remoteAddress.
 */
package com.dalbenor.emulib;

final class ConnectTask implements Runnable {
  final BluetoothHelper pollHelper;

  ConnectTask(BluetoothHelper poll) {
    pollHelper = poll;
  }

  public final void run() {
    pollHelper.openConnection(pollHelper.remoteAddress);
  }
}
