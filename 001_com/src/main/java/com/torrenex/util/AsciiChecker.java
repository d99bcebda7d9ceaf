package com.torrenex.util;

import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Checks if a String contains only ASCII characters.
 */
public class AsciiChecker {

	/**
	 * CharsetEncoder is not thread-safe, so calls to isAscii use the shared encoder one at a
	 * time.
	 */
	private static CharsetEncoder ENCODER = StandardCharsets.US_ASCII.newEncoder();
	
	public static boolean isAscii(String string) {
		synchronized (AsciiChecker.class) {
			return ENCODER.canEncode(string);
		}
	}
}
