package com.dalbenor.emulib;

/**
 * One palette colour: its display name and its 0xRRGGBB value (no alpha).
 */
final class ColorEntry
{
    public String name;
    public int color;

    ColorEntry(String name, int color)
    {
        this.name = name;
        this.color = color;
    }
}
