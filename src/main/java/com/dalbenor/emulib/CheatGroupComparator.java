package com.dalbenor.emulib;

import java.util.Comparator;

/**
 * Sorts a group's child names in natural String order, which keeps equal first characters
 * together for the adapter's sections.
 */
final class CheatGroupComparator implements Comparator {
  final CheatGroup group;

  CheatGroupComparator(CheatGroup group) {
    this.group = group;
  }

  public final int compare(Object a, Object b) {
    return ((String) a).compareTo((String) b);
  }
}
