package com.dalbenor.emulib;

import com.dalbenor.vgba.R;

public final class ViewLayouts
{
    public static final int slotItem = R.layout.slot_item;
}
