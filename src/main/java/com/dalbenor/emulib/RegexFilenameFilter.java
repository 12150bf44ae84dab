/*
 * Filename filter for DeleteClickListener that accepts names fully matching its regex string,
 * compiling the string again on each call.
 */
package com.dalbenor.emulib;

import java.io.File;
import java.io.FilenameFilter;

final class RegexFilenameFilter implements FilenameFilter
{
    final DeleteClickListener parent;
    final String pattern;
    
    RegexFilenameFilter(DeleteClickListener parent, String pattern) {
        this.parent = parent;
        this.pattern = pattern;
    }
    
    public final boolean accept(File file, String str) {
        return str.matches(pattern);
    }
}
