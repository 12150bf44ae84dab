package com.dalbenor.emulib;

import com.dalbenor.vgba.R;

public final class DrawableIds
{
    public static final int a = R.drawable.dark_background;
    public static final int background = R.drawable.dark_background;
    public static final int backgroundWhite = R.drawable.white_background;
    public static final int background_white = R.drawable.white_background;
    public static final int cheat = R.drawable.flag_cheat;
    public static final int darkBackground = R.drawable.dark_background;
    public static final int flagAudio = R.drawable.flag_audio;
    public static final int flagCheat = R.drawable.flag_cheat;
    public static final int flagNew = R.drawable.flag_new;
    public static final int flagPatch = R.drawable.flag_patch;
    public static final int flagSave = R.drawable.flag_save;
    public static final int flagState = R.drawable.flag_state;
    public static final int folder = R.drawable.folder;
    public static final int groupIcon = R.drawable.group_icon;
    public static final int midi = R.drawable.flag_audio;
    public static final int o = R.drawable.white_background;
    public static final int patch = R.drawable.flag_patch;
    public static final int recent = R.drawable.flag_new;
    public static final int save = R.drawable.flag_save;
    public static final int screenshotFrame = R.drawable.frame;
    public static final int thumbnailBorder = R.drawable.frame;
    public static final int vba = R.drawable.flag_state;
    public static final int whiteBackground = R.drawable.white_background;
}
