package com.dalbenor.emulib;

// RegionCode enumerates region codes.
public enum RegionCode {
	/**
	 * Constant order fixes the ordinals, and None has ordinal 0.
	 */
	None,
	USA,
	Europe,
	Japan,
	Germany,
	Spain,
	Italy,
	France,
}
