package com.dalbenor.emulib;

import com.dalbenor.vgba.R;

public final class IntegerIds
{
    public static final int checksum = R.integer.checksum;
}
