package com.dalbenor.emulib;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A readable label from the GoodTools region tag of a ROM's file name: "Game (U) [!].gba" gives
 * "USA". A name without a known region tag gives "". No file is read.
 */
final class DisplayName {
	private static final Pattern TAG = Pattern.compile("[\\(\\[]([^\\)\\]]*)[\\)\\]]");
	private String text;

	DisplayName(String path) {
		String name = path.replaceAll("^.*/", "");
		RegionCode region = RegionCode.None;
		Matcher m = TAG.matcher(name);
		while (region == RegionCode.None && m.find()) region = regionOf(m.group(1));
		text = region == RegionCode.None ? "" : region.name();
	}

	private static RegionCode regionOf(String tag) {
		if (tag.equals("U")) return RegionCode.USA;
		if (tag.equals("E")) return RegionCode.Europe;
		if (tag.equals("J")) return RegionCode.Japan;
		if (tag.equals("G")) return RegionCode.Germany;
		if (tag.equals("S")) return RegionCode.Spain;
		if (tag.equals("I")) return RegionCode.Italy;
		if (tag.equals("F")) return RegionCode.France;
		return RegionCode.None;
	}

	@Override
	public final String toString() {
		return text;
	}
}
