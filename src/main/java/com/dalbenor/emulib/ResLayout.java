package com.dalbenor.emulib;

import com.dalbenor.vgba.R;

public final class ResLayout
{
    public static final int adPlaceholder = R.layout.ad_placeholder;
    public static final int fileChooser = R.layout.file_chooser;
    public static final int gridItem = R.layout.grid_item;
    public static final int gridItemWhite = R.layout.grid_item_white;
    public static final int listItem = R.layout.list_item;
    public static final int listItemWhite = R.layout.list_item_white;
}
