package com.dalbenor.emulib;

import com.dalbenor.vgba.R;

public final class ResourceIds
{
    public static final int blue_down = R.id.blue_down;
    public static final int blue_down_big = R.id.blue_down_big;
    public static final int blue_text = R.id.blue_text;
    public static final int blue_up = R.id.blue_up;
    public static final int blue_up_big = R.id.blue_up_big;
    public static final int cancel_item = R.id.cancel_item;
    public static final int clear_item = R.id.clear_item;
    public static final int color_preview = R.id.color_preview;
    public static final int green_down = R.id.green_down;
    public static final int green_down_big = R.id.green_down_big;
    public static final int green_text = R.id.green_text;
    public static final int green_up = R.id.green_up;
    public static final int green_up_big = R.id.green_up_big;
    public static final int info_item = R.id.faq;
    public static final int quit_item = R.id.quit;
    public static final int red_down = R.id.red_down;
    public static final int red_down_big = R.id.red_down_big;
    public static final int red_text = R.id.red_text;
    public static final int red_up = R.id.red_up;
    public static final int red_up_big = R.id.red_up_big;
    public static final int save_item = R.id.save_item;
    public static final int share_item = R.id.share;
    public static final int wos_item = R.id.worldOfSpectrum;
}
