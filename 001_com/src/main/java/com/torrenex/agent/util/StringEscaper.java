package com.torrenex.agent.util;

/**
 * Character escaping class.
 * 
 */
public class StringEscaper {

	/**
	 * Escapes characters that are not ASCII letters or digits and not one of <code>space _ -</code> with the character
	 * <code>+</code> followed by a four digit hexadecimal code. The character <code>/</code> is replaced with
	 * <code>=</code>.
	 * 
	 * @param unsafe the charsequence to escape
	 * @return the escaped charsequence
	 */
	public static String escape(CharSequence unsafe) {
		StringBuilder sb = new StringBuilder();
		int len = unsafe.length();
		for (int i = 0; i < len; i++) {
			char ch = unsafe.charAt(i);
			// Only ASCII letters and digits pass through, because Character.isLetterOrDigit would
			// also accept non-ASCII letters.
			if (ch < 127 && (Character.isLetterOrDigit(ch) || ch == ' ' || ch == '_' || ch == '-')) {
				sb.append(ch);
			}
			else if (ch == '/') {
				sb.append('=');
			}
			else {
				sb.append('+');
				// A char never exceeds four hex digits, so padding to four keeps every escape a
				// fixed width that unescape can parse, for example 'é' becomes +00e9.
				appendPadded(sb, Integer.toHexString(ch), '0', 4);
			}
		}
		return sb.toString();
	}

	/**
	 * Replaces all occurrences of the <code>+</code> character followed by four hex digits with the Unicode character
	 * represented by the digits, and the character <code>=</code> with <code>/</code>.
	 * 
	 * @param escaped the character sequence to unescape, must be encoded with {@link #escape(CharSequence)}
	 * @return the unescaped charsequence
	 */
	public static String unescape(CharSequence escaped) {
		StringBuilder sb = new StringBuilder();
		int len = escaped.length();
		for (int i = 0; i < len; i++) {
			char ch = escaped.charAt(i);
			// A plus sign without four following characters is copied unchanged rather than
			// decoded.
			if (ch == '+' && i < len - 4) {
				StringBuilder unicode = new StringBuilder();
				unicode.append(escaped, i + 1, i + 5);
				sb.append((char)Integer.parseInt(unicode.toString(), 16));
				i += 4;
			}
			else if (ch == '=') {
				sb.append('/');
			}
			else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Appends the given string to the given string builder, padded on the left with the given character for a specific
	 * length.
	 * 
	 * @param builder the string builder
	 * @param str the string
	 * @param pad the character to pad with
	 * @param length the length of the resulting string
	 */
	public static void appendPadded(StringBuilder builder, String str, char pad, int length) {
		// Strings longer than the requested length get no padding and are cut to their first
		// length characters.
		for (int i = 0; i < length - str.length(); i++) {
			builder.append(pad);
		}
		builder.append(str, 0, Math.min(length, str.length()));
	}
}
