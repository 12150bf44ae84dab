/*
 * Dialog button handler that deletes a game file together with its companion files and then
 * updates that file's row in the chooser list.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

import java.io.File;
import java.io.FilenameFilter;

final class DeleteClickListener implements DialogInterface.OnClickListener
{
    final FileChooser fc;
    final File file;
    final File altFile;
    final int position;
    final String name;
    
    DeleteClickListener(FileChooser fc, String name, File file, File altFile, int position) {
        this.fc = fc;
        this.name = name;
        this.file = file;
        this.altFile = altFile;
        this.position = position;
    }
    
    public final void onClick(DialogInterface dialog, int whichButton)
    {
        dialog.dismiss();
        fc.appHelper.resolveFile(name+".mid").delete();
        fc.appHelper.resolveFile(name+".png").delete();
        // Replaces the last extension with .sta, or appends .sta when the name has no dot after
        // its last slash; for example roms/game.gba becomes roms/game.sta and roms/game also
        // becomes roms/game.sta.
        String stFile = name.matches("^.*\\.[^/\\.]*$") ? name.replaceAll("\\.[^/\\.]*$", ".sta") : name + ".sta";
        String ctFile = name.matches("^.*\\.[^/\\.]*$") ? name.replaceAll("\\.[^/\\.]*$", ".cht") : name + ".cht";
        String svFile = name.matches("^.*\\.[^/\\.]*$") ? name.replaceAll("\\.[^/\\.]*$", ".sav") : name + ".sav";
        fc.appHelper.resolveFile(stFile).delete();
        fc.appHelper.resolveFile(ctFile).delete();
        fc.appHelper.resolveFile(svFile).delete();

        // Escapes regex metacharacters in the file name, then matches names that start with it and
        // end in .frz or .png with an optional numeric suffix, such as game.gba.frz or
        // game.gba-1.png.3.
        String filter = file.getName().replaceAll("[\\^\\$\\[\\]\\(\\)\\.\\*\\+\\\\\\{\\}\\|]", "\\\\$0") + ".*\\.(frz|png)(\\.\\d+)?";
        FilenameFilter filenameFilter = new RegexFilenameFilter(this, filter);
        try {
            // Any exception here, such as a null listing, skips only this directory, so the other
            // cleanup still runs.
            for (File p : file.getParentFile().listFiles(filenameFilter)) {p.delete();}
        } catch (Exception e) {}
        try {
            // The same filter is applied in the directory of altFile.
            for (File p : altFile.getParentFile().listFiles(filenameFilter)) {p.delete();}
        } catch (Exception e) {}

        // If the delete succeeds the row is removed; otherwise it is rebuilt from the file so that
        // it shows the file's current state.
        if (file.delete())
            fc.adapter.removeEntry(position);
        else fc.adapter.setEntry(position, new FileEntry(fc, file));
    }
}
