/*
 * Finishes a directory refresh. It adds the special entries for the parent path, shows the
 * children in the adapter, restores the scroll position, removes the pending runnable and closes
 * the progress dialog.
 */
package com.dalbenor.emulib;

import android.app.ProgressDialog;
import android.os.Handler;

import java.io.File;
import java.util.List;

final class ListRefreshTask implements Runnable
{
    final FileChooser fc;
    final List children;
    final File currentDir;
    final int top;
    final Handler handler;
    final Runnable runnable;
    final ProgressDialog dialog;
    
    ListRefreshTask(FileChooser fc, List children, File currentDir, int top, Handler handler, Runnable runnable, ProgressDialog dialog) {
        this.fc = fc;
        this.children = children;
        this.currentDir = currentDir;
        this.top = top;
        this.handler = handler;
        this.runnable = runnable;
        this.dialog = dialog;
    }
    
    public final void run()
    {
        // A directory with an empty name, such as the root /, passes null instead of a parent
        // path.
        String parent = currentDir.getName().equals("") ? null : currentDir.getParent();
        FileChooser.addSpecialEntries(fc, children, parent);

        // Close the chooser when the stored checksum does not match the resource value
        if (fc.appHelper.classesCrc != (fc.getResources().getInteger(ResourceIdSlotA.resourceId) & 0xffffffffL))
            fc.finish();

        fc.updateAdapter(children);

        fc.setSelection(top);        
        // Removes the pending runnable from the handler so that it cannot run after the list is
        // shown.
        handler.removeCallbacks(runnable);
        dialog.dismiss();              
    }
}
