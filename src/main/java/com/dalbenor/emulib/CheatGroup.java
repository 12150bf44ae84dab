package com.dalbenor.emulib;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The list itself holds this group's cheat entries. children holds names of subgroups, resolved
 * through findCheat with this group's name as parent.
 */
final class CheatGroup extends ArrayList {
  public String name, code, parentName, description;
  public boolean enabled;
  public ArrayList children;

  final Cheatopedia cheatopedia;

  public CheatGroup(Cheatopedia cp, String name, String code) {
    cheatopedia = cp;
    this.name = name;
    this.description = "";
    this.code = code;
    parentName = null;
    enabled = false;
    children = new ArrayList();
  }

  /**
   * Appends to list and returns it, or returns a new list if list is null. A leaf adds its own
   * entries only when enabled. A group adds its own entries, then its descendants', only if some
   * descendant added anything. Returns list unchanged, possibly null, when nothing is added.
   */
  final ArrayList collectCheats(ArrayList list) {
    ArrayList result;
    if (children.size() == 0) {
      if (enabled) {
        if (list != null) {
          list.addAll(this);
          result = list;
        } else {
          result = new ArrayList(this);
        }
      } else {
        result = list;
      }
    } else {
      ArrayList recursed = null;
      CheatGroup child;
      for (Object c: children) {
        child = cheatopedia.findCheat((String) c, name);
        recursed = child == null ? recursed : child.collectCheats(recursed);
      }
      if (recursed != null && recursed.size() > 0) {
        if (list != null) {
          list.addAll(this);
          result = list;
        } else {
          result = new ArrayList(this);
        }
        result.addAll(recursed);
      } else {
        result = list;
      }
    }
    return result;
  }

  public final void sortChildren() {
    Collections.sort(children, new CheatGroupComparator(this));
  }
}
