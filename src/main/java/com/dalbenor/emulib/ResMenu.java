package com.dalbenor.emulib;

import com.dalbenor.vgba.R;

public final class ResMenu
{
    public static final int fileContext = R.menu.file_context;
    public static final int fileOptions = R.menu.file_options;
}
