/*
 * Accepts only non-directory files whose name ends in ".png" with another dot before it, such as
 * "x.rom.png" but not "x.png".
 */
package com.dalbenor.emulib;

import java.io.File;
import java.io.FileFilter;

final class PngFileFilter implements FileFilter {
  final CoverFlow coverFlow;

  PngFileFilter(CoverFlow crf) {
    coverFlow = crf;
  }

  public boolean accept(File file) {
    return !file.isDirectory() &&
      file.getName().matches(".*\\.(.*?)\\.png$");
  }
}
