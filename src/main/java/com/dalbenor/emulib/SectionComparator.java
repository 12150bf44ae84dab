package com.dalbenor.emulib;

import java.util.Comparator;

/**
 * Orders the fast-scroll sections of FileListAdapter and CheatopediaAdapter. It uses natural
 * String order, because both adapters look sections up with Arrays.binarySearch.
 */
final class SectionComparator implements Comparator {
	final Object adapter;
	final Object owner;

	SectionComparator(Object adapter, Object owner) {
		this.adapter = adapter;
		this.owner = owner;
	}

	public final int compare(Object a, Object b) {
		return ((String) a).compareTo((String) b);
	}
}
