package com.dalbenor.emulib;

/**
 * Holds a single resource ID.
 */
public final class ResourceIdSlotC
{
    public static final int resourceId;

    static
    {
        resourceId = 2130968580;
    }
}
