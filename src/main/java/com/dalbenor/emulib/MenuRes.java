package com.dalbenor.emulib;

import com.dalbenor.vgba.R;

public final class MenuRes
{
    public static final int cheatContextMenu = R.menu.cheat_context_menu;
    public static final int cheatMenu = R.menu.cheat_menu;
    public static final int coverFlowMenu = R.menu.cover_flow_menu;
    public static final int g = R.menu.layout_editor_menu;
}
