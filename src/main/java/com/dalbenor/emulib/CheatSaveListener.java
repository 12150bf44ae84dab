/*
 * Dialog button handler that passes the raw typed text and its stored index to the editor's
 * setCheat. A result of zero or less is treated as an invalid code and reported with a short
 * toast.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

final class CheatSaveListener implements DialogInterface.OnClickListener {
  final EditText inputText;
  final CheatEditor cheatEditor;
  final int index;

  CheatSaveListener(CheatEditor editor, int index, EditText et) {
    cheatEditor = editor;
    this.index = index;
    inputText = et;
  }

  public final void onClick(DialogInterface dialog, int id) {
    if (cheatEditor.setCheat(index, inputText.getText().toString()) <= 0) {
      // code is invalid
      Toast.makeText(cheatEditor.getApplicationContext(),
          cheatEditor.getString(R.string.invalid_code),
          Toast.LENGTH_SHORT).show();
    }
  }
}
