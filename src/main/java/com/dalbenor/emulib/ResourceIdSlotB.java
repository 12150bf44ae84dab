package com.dalbenor.emulib;

/**
 * Holds a single resource ID.
 */
public final class ResourceIdSlotB
{
    public static final int resourceId;

    static
    {
        resourceId = 2131034112;
    }
}
