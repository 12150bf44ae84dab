/*
 * Handles a tap on a cover. It drops a trailing ".png" from that item's path, returns the rest as
 * a file URI in an ACTION_VIEW intent with RESULT_OK, and closes the activity. For example,
 * "/g/x.rom.png" yields "/g/x.rom".
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import java.io.File;

final class CoverItemClickListener implements AdapterView.OnItemClickListener {
  final CoverFlow coverFlow;

  CoverItemClickListener(CoverFlow crf) {
    coverFlow = crf;
  }

  public final void onItemClick(AdapterView<?> parent, View view,
      int position, long id) {
    String path = coverFlow.adapter.getPath(position).replaceAll("\\.png$", "");
    coverFlow.setResult(Activity.RESULT_OK,
        new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path))));
    coverFlow.finish();
  }
}
