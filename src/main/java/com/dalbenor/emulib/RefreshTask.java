package com.dalbenor.emulib;

/**
 * Reopens the connection to the helper's stored remote address each time it runs.
 */
final class RefreshTask implements Runnable {
  final BluetoothHelper pollHelper;

  RefreshTask(BluetoothHelper poll) {
    pollHelper = poll;
  }

  public final void run() {
    pollHelper.openConnection(pollHelper.remoteAddress);
  }
}
