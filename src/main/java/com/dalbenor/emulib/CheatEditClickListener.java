/*
 * Dialog button handler that tidies the typed cheat code and checks it with the editor. A valid
 * code is stored in the given cheat and the editor's list is refreshed; an invalid one produces a
 * short invalid-code toast.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

final class CheatEditClickListener implements DialogInterface.OnClickListener {
  final CheatEditor cheatEditor;
  final CheatCode cheat;
  final EditText inputText;
  final boolean isNew;
  final int index;

  CheatEditClickListener(CheatEditor editor, EditText et, CheatCode cheat,
      int index) {
    cheatEditor = editor;
    inputText = et;
    this.cheat = cheat;
    isNew = false;
    this.index = index;
  }

  public final void onClick(DialogInterface dialog, int id) {
    // Only spaces are changed: leading and trailing ones are dropped and inner runs shrink to one,
    // so "  AB   CD " becomes "AB CD", while tabs are kept.
    String code = inputText.getText().toString().
      replaceAll("^ *", "").replaceAll(" *$", "").replaceAll("  *", " ");
    if (cheatEditor.isValidCode(code)) {
      cheat.setCode(code);
      cheatEditor.adapter.notifyDataSetChanged();
    } else {
      // code is invalid
      Toast.makeText(cheatEditor.getApplicationContext(),
          cheatEditor.getString(R.string.invalid_code),
          Toast.LENGTH_SHORT).show();
      if (isNew) {
        cheatEditor.cheats.remove(index);
        cheatEditor.adapter.notifyDataSetChanged();
      }
    }
  }
}
