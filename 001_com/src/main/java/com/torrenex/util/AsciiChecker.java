package com.torrenex.util;

import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Checks if a String contains only ASCII characters.
 */
public class AsciiChecker {

	/**
	 * CharsetEncoder is not thread-safe, so concurrent calls to isAscii share mutable encoder
	 * state.
	 */
	private static CharsetEncoder ENCODER = StandardCharsets.US_ASCII.newEncoder();
	
	public static boolean isAscii(String string) {
		return ENCODER.canEncode(string);
	}
}
