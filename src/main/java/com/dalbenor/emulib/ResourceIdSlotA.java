package com.dalbenor.emulib;

/**
 * Holds a single resource ID.
 */
public final class ResourceIdSlotA
{
    public static final int resourceId;

    static
    {
        resourceId = 2131099648;
    }
}
