/*
 * File filter that accepts every directory, plus files whose whole name matches any of the given
 * type filters' patterns.
 */
package com.dalbenor.emulib;

import java.io.File;
import java.io.FileFilter;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Filename filter
 */
public final class PatternFileFilter implements FileFilter
{
    final FileChooser fc;
    private Pattern pattern;    

    public PatternFileFilter(FileChooser fc, Vector fileFilters) {
        this.fc = fc;        
        String all = "";
        for (@SuppressWarnings("unchecked")
        Enumeration e = fileFilters.elements(); e.hasMoreElements(); ) {
            // Joins the patterns as alternatives, so a and b become (a)|(b); an empty vector gives
            // an empty pattern, which matches only an empty name.
            all = all + (all.equals("") ? "" : "|") + "(" + ((FileTypeFilter)e.nextElement()).pattern.pattern() + ")";
        }
        pattern = Pattern.compile(all);
    }

    public final boolean accept(File file) {
        return file.isDirectory() || pattern == null || pattern.matcher(file.getName()).matches();
    }
}
