/*
 * File filter for FileSearchThread that accepts every directory, so the search can descend into
 * it, and any file whose whole name matches the pattern.
 */
package com.dalbenor.emulib;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

final class SearchFileFilter implements FileFilter 
{
    final FileSearchThread task;
    final Pattern pattern;
    
    SearchFileFilter(FileSearchThread task, Pattern pattern) {
        this.task = task;
        this.pattern = pattern;
    }
    
    public final boolean accept(File file) {
        return file.isDirectory() || pattern.matcher(file.getName()).matches();
    }
}
