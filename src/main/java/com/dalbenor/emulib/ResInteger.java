package com.dalbenor.emulib;

import com.dalbenor.vgba.R;

public final class ResInteger
{
    public static final int signature = R.integer.checksum;
}
