package com.dalbenor.emulib;

import com.dalbenor.vgba.R;

public final class LayoutIds
{
    public static final int appList = R.layout.app_list;
    public static final int cheatCodeItem = R.layout.cheat_code_item;
    public static final int cheatItem = R.layout.cheat_item;
    public static final int cheatItemWhite = R.layout.cheat_item_white;
    public static final int coverFlow = R.layout.cover_flow;
    public static final int exchangeRow = R.layout.exchange_row;
    public static final int exchangeRowWhite = R.layout.exchange_row_white;
    public static final int file_gallery = R.layout.cover_flow;
    public static final int k = R.layout.exchange_row;
    public static final int l = R.layout.exchange_row_white;
    public static final int m = R.layout.layout_editor;
    public static final int overlayShape0 = R.drawable.overlay_shape0;
    public static final int overlayShape1 = R.drawable.overlay_shape1;
    public static final int overlayShape2 = R.drawable.overlay_shape2;
    public static final int overlayShape3 = R.drawable.overlay_shape3;
    public static final int palette_item = R.layout.exchange_row;
    public static final int palette_item_white = R.layout.exchange_row_white;
    public static final int rgb_dialog = R.layout.rgb_dialog;
    public static final int slotFrame = R.drawable.frame;
    public static final int stateSlot = R.layout.slot_item;
    public static final int tabHostLayout = R.layout.tab_host;
}
