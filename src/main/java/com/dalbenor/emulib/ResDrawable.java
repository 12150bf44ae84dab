package com.dalbenor.emulib;

import com.dalbenor.vgba.R;

public final class ResDrawable
{
    public static final int darkBackground = R.drawable.dark_background;
    public static final int parentFolder = R.drawable.parent_folder;
    public static final int whiteBackground = R.drawable.white_background;
}
