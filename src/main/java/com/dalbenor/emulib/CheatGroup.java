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
   * Appends to che and returns it, or returns a new list if che is null. A leaf adds its own
   * entries only when enabled. A group adds its own entries, then its descendants', only if some
   * descendant added anything. Returns che unchanged, possibly null, when nothing is added.
   */
  final ArrayList collectCheats(ArrayList che) {
    ArrayList ales;
    if (children.size() == 0) {
      if (enabled) {
        if (che != null) {
          che.addAll(this);
          ales = che;
        } else {
          ales = new ArrayList(this);
        }
      } else {
        ales = che;
      }
    } else {
      ArrayList recursed = null;
      CheatGroup child;
      for (Object c: children) {
        child = cheatopedia.findCheat((String) c, name);
        recursed = child == null ? recursed : child.collectCheats(recursed);
      }
      if (recursed != null && recursed.size() > 0) {
        if (che != null) {
          che.addAll(this);
          ales = che;
        } else {
          ales = new ArrayList(this);
        }
        ales.addAll(recursed);
      } else {
        ales = che;
      }
    }
    return ales;
  }

  public final void sortChildren() {
    Collections.sort(children, new CheatGroupComparator(this));
  }
}
