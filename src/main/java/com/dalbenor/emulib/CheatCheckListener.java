/*
 * Keeps a cheat group's enabled flag in step with its check box: each change writes isChecked
 * straight into the group.
 */
package com.dalbenor.emulib;

import android.widget.CompoundButton;

final class CheatCheckListener implements CompoundButton.OnCheckedChangeListener {
  final CheatopediaAdapter adapter;
  final CheatGroup cheat;

  CheatCheckListener(CheatopediaAdapter adapter, CheatGroup cheat) {
    this.adapter = adapter;
    this.cheat = cheat;
  }

  public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
    cheat.enabled = isChecked;
  }
}
