/*
 * Describes one handled file type: the package that opens it, a compiled name pattern and an
 * optional icon taken from the app's resources.
 */
package com.dalbenor.emulib;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.regex.Pattern;

public final class FileTypeFilter
{
    final FileChooser fc;
    public String packageName;
    public Pattern pattern;
    public Drawable icon;

    public FileTypeFilter(FileChooser fc, String packageName, String iconName, String regex) {
        this.fc = fc;

        Resources r = fc.getResources();
        this.pattern = Pattern.compile(regex);
        this.packageName = packageName;
        this.icon = null;

        if (iconName == null) return;

        try {
            // Strips a trailing .deluxe and everything up to the last dot, so a.b.game.deluxe
            // looks up drawable/game; any failure leaves icon null.
            this.icon = r.getDrawable(r.getIdentifier("drawable/"+iconName.replaceFirst("\\.deluxe$","").replaceFirst("^.*\\.",""), null, fc.getPackageName()));
        } catch( Exception e ) {}
    }
}
