/*
 * Adapter with fast-scroll sections over a group's child names, which are the list rows. The
 * constructor maps each first character to the position of its first row and sorts those
 * characters into the section array. The two SectionIndexer methods translate between section
 * numbers and row positions through that map and array. Each row looks up its named cheat under
 * the group on top of the cheatopedia's stack and shows either a checkbox tied to that cheat or a
 * group icon.
 */
package com.dalbenor.emulib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;

public final class CheatopediaAdapter extends ArrayAdapter implements
SectionIndexer {
  private Context context;
  private CheatGroup group;
  /**
   * Maps a one-character prefix to the first child position that starts with it; children "Ammo",
   * "Armor", "Lives" give A→0 and L→2.
   */
  HashMap sectionIndex;
  private String[] sections;
  private int layoutRes;

  final Cheatopedia cheatopedia;

  public CheatopediaAdapter(Cheatopedia cp, Context con,
      int layoutRes, CheatGroup group) {
    super(con, layoutRes, group.children);
    cheatopedia = cp;
    context = con;
    this.layoutRes = layoutRes;
    this.group = group;
    sectionIndex = new HashMap();
    int i = 0;
    String key;
    for (Object obj : group.children) {
      // Each child name must be non-empty, because substring(0, 1) throws on an empty string.
      key = ((String) obj).substring(0, 1);
      if (!sectionIndex.containsKey(key)) {
        sectionIndex.put(key, i);
      }
      i++;
    }
    sections = (String[]) sectionIndex.keySet().toArray(new String[] {});
    Arrays.sort(sections, new SectionComparator(this, cheatopedia));
  }

  public final String getEntryName(int position) {
    return (String) group.children.get(position);
  }

  @Override
  public final Object getItem(int position) {
    return getEntryName(position);
  }

  @Override
  public final int getPositionForSection(int section) {
    Integer i = null;
    if (section >= 0 && section < sections.length) {
      i = (Integer) sectionIndex.get(sections[section]);
    }
    // A section number outside the array, or a prefix with no map entry, falls back to row 0.
    return i == null ? 0 : i.intValue();
  }

  @Override
  public final int getSectionForPosition(int position) {
    if (position < 0 || position >= group.children.size()) {
      return 0;
    }
    int prefix = Arrays.binarySearch(sections,
        ((String) group.children.get(position)).substring(0, 1));
    // binarySearch returns -(insertion point) - 1 for a missing prefix, so -3 becomes 2. The next
    // line then clamps the result to the last section.
    if (prefix < 0) {
      prefix = -(prefix + 1);
    }
    return prefix < 0 ? 0 : prefix < sections.length ? prefix : sections.length - 1;
  }

  @Override
  public final Object[] getSections() {
    return sections;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if (convertView == null) {
      LayoutInflater inflater = LayoutInflater.from(context);
      view = inflater.inflate(layoutRes, null);
    }
    // Odd rows get a translucent black background and even rows a transparent one, which gives
    // alternating stripes.
    view.setBackgroundColor((position & 1) != 0 ? 0x40000000 : 0x00000000);
    String title = (String) group.children.get(position);
    TextView tv = (TextView) view.findViewById(R.id.entryName);
    tv.setText(title);

    // The cheat is looked up under the name of the group on top of cheatStack, or under null when
    // the stack is empty.
    CheatGroup cheat = cheatopedia.findCheat(title,
        cheatopedia.cheatStack.size() > 0 ?
        ((CheatGroup) cheatopedia.cheatStack.get(cheatopedia.cheatStack.size() - 1)).name : null);

    tv = (TextView) view.findViewById(R.id.entryDescription);
    tv.setText(cheat != null ? cheat.description : group.description);

    // A checkbox is shown when no cheat is found, or when the cheat's code equals originFile and
    // it has no children. Any other entry gets the group icon instead.
    if (cheat == null || (cheat.code.equals(cheatopedia.originFile) &&
          cheat.children.size() == 0)) {
      CheckBox cb = (CheckBox) view.findViewById(R.id.entryCheck);
      view.findViewById(R.id.entryIcon).setVisibility(View.GONE);
      cb.setVisibility(View.VISIBLE);

      cheat = cheatopedia.findCheat(title,
          cheatopedia.cheatStack.size() > 0 ?
          ((CheatGroup) cheatopedia.cheatStack.get(cheatopedia.cheatStack.size() - 1)).name : null);
      if (cheat == null) {
        // Clearing the listener before unchecking keeps a recycled row's earlier listener from
        // reacting to the reset.
        cb.setOnCheckedChangeListener(null);
        cb.setChecked(false);
      } else {
        cb.setOnCheckedChangeListener(new CheatCheckListener(this, cheat));
        cb.setChecked(cheat.enabled);
      }
    } else {
      view.findViewById(R.id.entryCheck).setVisibility(View.GONE);
      ImageView iv = (ImageView) view.findViewById(R.id.entryIcon);
      iv.setImageDrawable(cheatopedia.getResources().getDrawable(
            R.drawable.group_icon));
      iv.setVisibility(View.VISIBLE);
    }

    return view;
  }
}
