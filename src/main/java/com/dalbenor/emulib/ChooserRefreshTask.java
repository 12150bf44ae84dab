/*
 * Runnable that browses the chooser's current path again, passing null when that path is empty,
 * and restores the list position lastPos.
 */
package com.dalbenor.emulib;

import java.io.File;

final class ChooserRefreshTask implements Runnable
{
    final FileChooser fc;
    ChooserRefreshTask(FileChooser fc) {
        this.fc = fc;
    }

    public final void run() {
        fc.browseDirectory(fc.currentPath.equals("") ? null : new File(fc.currentPath), fc.lastPos);
    }
}
