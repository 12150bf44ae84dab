package com.dalbenor.emulib;

/**
 * Empty class with no members.
 */
public final class ResourceIdHolderEmpty
{
}
