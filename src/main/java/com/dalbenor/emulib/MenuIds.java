package com.dalbenor.emulib;

import com.dalbenor.vgba.R;

public final class MenuIds
{
    public static final int file_gallery_menu = R.menu.cover_flow_menu;
    public static final int mainMenu = R.menu.main_menu;
    public static final int palette_menu = R.menu.palette_menu;
}
