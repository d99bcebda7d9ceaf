package com.torrenex.agent.base.util;

import java.util.Base64;

/**
 * Decodes binary data sent as text in the session configuration (Base64; white space such as line breaks is skipped).
 */
public class PayloadCodec {

	/**
	 * @return the bytes, or null if the text is not valid Base64
	 */
	public static byte[] decode(String text) {
		try {
			return Base64.getDecoder().decode(text.replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
