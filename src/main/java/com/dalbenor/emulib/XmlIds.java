package com.dalbenor.emulib;

import com.dalbenor.vgba.R;

public final class XmlIds
{
    public static final int preferences = R.xml.preferences;
}
