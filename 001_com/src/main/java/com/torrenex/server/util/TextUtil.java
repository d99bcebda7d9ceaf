package com.torrenex.server.util;

/**
 * Text helpers for the server.
 */
public final class TextUtil {

	private TextUtil() {
	}

	/**
	 * A setting's text without surrounding white space; null stays null.
	 */
	public static String normalize(String text) {
		return text == null ? null : text.trim();
	}
}
