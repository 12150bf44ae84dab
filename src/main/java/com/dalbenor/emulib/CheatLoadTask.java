package com.dalbenor.emulib;

import android.os.Handler;

final class CheatLoadTask implements Runnable {
  final String cheatFile;
  final Handler updateHandler;
  final Cheatopedia cheatopedia;

  CheatLoadTask(Cheatopedia cp, Handler handler, String file) {
    cheatopedia = cp;
    updateHandler = handler;
    cheatFile = file;
  }

  /**
   * Hands the loaded map of groups to the handler as message 1 with the map as obj, so the result
   * is processed on the handler's thread.
   */
  public final void run() {
    updateHandler.sendMessage(updateHandler.obtainMessage(1, cheatopedia.loadCheats(cheatFile)));
  }
}
