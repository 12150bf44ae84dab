package com.dalbenor.emulib;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A readable label from the GoodTools tags of a ROM's file name: "Game (U) [!].gba" gives
 * "USA, Verified". A name without known tags gives "". No file is read.
 */
final class DisplayName {
	private static final Pattern TAG = Pattern.compile("[\\(\\[]([^\\)\\]]*)[\\)\\]]");
	private String text;

	DisplayName(String path) {
		String name = path.replaceAll("^.*/", "");
		RegionCode region = RegionCode.None;
		StringBuilder status = new StringBuilder();
		Matcher m = TAG.matcher(name);
		while (m.find()) {
			String tag = m.group(1);
			RegionCode r = regionOf(tag);
			if (r != RegionCode.None) {
				if (region == RegionCode.None) region = r;
			} else {
				String s = statusOf(tag);
				if (s != null) status.append(status.length() > 0 ? ", " : "").append(s);
			}
		}
		text = region == RegionCode.None ? status.toString()
			: region.name() + (status.length() > 0 ? ", " + status : "");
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

	private static String statusOf(String tag) {
		if (tag.equals("!")) return "Verified";
		if (tag.startsWith("T+") || tag.startsWith("T-")) return "Translated " + tag.substring(2);
		if (tag.matches("b\\d*")) return "Bad dump";
		if (tag.matches("h.*")) return "Hack";
		if (tag.matches("t\\d*")) return "Trained";
		if (tag.matches("a\\d*")) return "Alternate";
		if (tag.matches("o\\d*")) return "Overdump";
		if (tag.matches("p\\d*")) return "Pirate";
		if (tag.matches("f\\d*")) return "Fixed";
		return null;
	}

	@Override
	public final String toString() {
		return text;
	}
}
