package com.dalbenor.emulib;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/**
 * Receives the map of groups that CheatLoadTask parsed from file, and shows the group name in it.
 */
final class CheatLoadHandler extends Handler {
  final Cheatopedia cheatopedia;
  final ProgressDialog dialog;
  final String name;
  final String file;

  CheatLoadHandler(Cheatopedia cp, ProgressDialog dialog, String name, String file) {
    cheatopedia = cp;
    this.dialog = dialog;
    this.name = name;
    this.file = file;
  }

  @Override
  public final void handleMessage(Message msg) {
    dialog.dismiss();
    // A file that could not be opened leaves the screen as it was.
    if (msg.what != 1 || msg.obj == null) return;
    cheatopedia.cheatsByKey = (HashMap) msg.obj;
    cheatopedia.originFile = file;
    String key = name;
    // A game id that ROOT.chts does not know shows the game list instead.
    if (file.equals("ROOT.chts") && cheatopedia.findCheatById(key) == null) {
      cheatopedia.cheatStack.clear();
      key = "ROOT";
    }
    cheatopedia.openCheat(key);
  }
}
