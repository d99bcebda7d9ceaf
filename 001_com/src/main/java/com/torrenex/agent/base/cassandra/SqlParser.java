/*
 * Replaces literals in SQL text with '?' in one left-to-right pass. Single-quoted strings are
 * always masked, and double-quoted ones only when maskUnpreparedLiterals is true. Numbers are
 * masked only when they start right after a token boundary and end at one. maskLiterals tracks
 * quote and escape state per character and calls skipNumber to measure a number. Text between
 * literals is copied into a builder created at the first replacement, and the input itself is
 * returned when nothing was masked.
 */
package com.torrenex.agent.base.cassandra;

public class SqlParser {

	public static String maskLiterals(String sql, boolean maskUnpreparedLiterals) {
		StringBuilder b = null;
		int l = sql.length();
		boolean inSingleQuotes = false, inDoubleQuotes = false;
		boolean inEscape = false; // true when the parser's inside quotes and the previous char escapes the current one
		// True when the previous character ended a token; it starts true so that a number at the
		// very start can be masked.
		boolean tokenBoundaryState = true;
		int segmentStart = 0;
		// Example: WHERE a = 'x' AND b = -42 becomes WHERE a = ? AND b = ?; the sign is taken into
		// the number because the space before it is a boundary.
		for (int i = 0; i < l; ++i) {
			char c = sql.charAt(i);
			boolean isEscape = false;
			boolean isTokenBoundary = false;
			switch (c) {
				case '"':
					if (inSingleQuotes) {
						// inside single quotes we can ignore double quotes
						break;
					}
					if (inDoubleQuotes) {
						if (!inEscape) {
							if (i < l - 1 && sql.charAt(i + 1) == '"') {
								// escaped quotes in double quotes
								isEscape = true;
								break;
							}
							inDoubleQuotes = false;
							if (maskUnpreparedLiterals) segmentStart = i + 1;
						}
						break;
					}
					if (maskUnpreparedLiterals) {
						if (b == null) b = new StringBuilder();
						b.append(sql, segmentStart, i);
						b.append('?');
						segmentStart = i + 1;
					}
					inDoubleQuotes = true;
					break;
				case '\'':
					if (inDoubleQuotes) {
						// we can ignore single quotes inside double quotes
						break;
					}
					if (inSingleQuotes) {
						if (!inEscape) {
							// A doubled quote marks the first quote as an escape, so the inEscape
							// check skips the second one and the string stays open, as in 'it''s'.
							if (i < l - 1 && sql.charAt(i + 1) == '\'') {
								isEscape = true;
								break;
							}
							inSingleQuotes = false;
							segmentStart = i + 1;
						}
						break;
					}
					if (b == null) b = new StringBuilder();
					b.append(sql, segmentStart, i);
					b.append('?');
					segmentStart = i + 1;
					inSingleQuotes = true;
					break;
				case '\\':
					// A backslash escapes only inside quotes and only when not itself escaped, so
					// two backslashes cancel out.
					isEscape = (inDoubleQuotes || inSingleQuotes) && !inEscape;
					break;
				case '0': case '1': case '2': case '3': case '4': case '5': case '6': case '7': case '8': case '9':
				case '+': case '-': case '.':
					// this covers also numbers in format '.5' or '.5.5' (which are passed literally)
					int numberEnd = -1;
					if (tokenBoundaryState) {
						numberEnd = skipNumber(sql, c, i, l);
						if (numberEnd > 0) {
							// we passed a number
							if (b == null) b = new StringBuilder();
							b.append(sql, segmentStart, i);
							b.append('?');
							segmentStart = numberEnd;
							i = numberEnd - 1;  // compensate for ++i in for ()
						}
					}
					if (numberEnd <= 0) {
						// A digit that was not masked does not end a token, so the 1 in t1 never
						// lets a following digit start a number. Outside quotes, +, - and . do end
						// a token, so in a-1 the 1 is masked.
						isTokenBoundary = ((c == '+' || c == '-' || c == '.') && !inDoubleQuotes && !inSingleQuotes && !inEscape);
					}
					break;
				default:
					isTokenBoundary = !inDoubleQuotes && !inSingleQuotes && !inEscape && isTokenBoundary(c);
					break;
			}
			tokenBoundaryState = isTokenBoundary;
			inEscape = isEscape;
		}
		// segmentStart is above zero only after a replacement has created b; the unmasked tail is
		// appended here.
		if (segmentStart > 0 && segmentStart < l) {
			b.append(sql, segmentStart, l);
		}
		return b == null ? sql : b.toString();
	}

	/**
	 * Returns the index just past the number, or -1 unless a complete number ends at the string
	 * end or at a token boundary. Example: in 1.5e-3, the digits, the fraction, the signed
	 * exponent and a closing comma give the comma's index.
	 */
	private static int skipNumber(String sql, char c, int i, int l) {
		boolean allowFraction = false;
		if (c == '0' && i < l - 1) {
			char next = sql.charAt(i + 1);
			if (next == 'x' || next == 'X') {
				int hexStart = i + 2;
				i = skipHexDigits(sql, hexStart, l);
				if (i == hexStart) {
					return -1;
				}
				if (i == l || isTokenBoundary(sql.charAt(i))) {
					return i;
				}
				return -1;
			}
		}
		if (c == '+' || c == '-') {
			if (++i == l) {
				return -1;
			}
			c = sql.charAt(i);
		}
		if (c == '.') {
			// A number that starts with '.' takes no second fraction, so .5.5 fails at the second
			// '.' and is left as written.
			allowFraction = true;
			++i;
		}
		// read at least one digit
		int ni = skipDigits(sql, i, l);
		// At least one digit is required, so a lone sign or a lone '.' yields -1.
		if (ni == i) return -1;
		i = ni;
		if (i == l) {
			return i;
		}
		c = sql.charAt(i);
		// read '.' and optional digits
		if (!allowFraction && c  == '.') {
			i = skipDigits(sql, i + 1, l);
		}
		if (i == l) {
			return i;
		}
		c = sql.charAt(i);
		// read exponent 'e' or 'E'
		if ((c == 'e' || c == 'E') && i < l - 1) {
			// An exponent needs a following character and at least one digit after an optional
			// sign, so 1e+ returns -1.
			char cn = sql.charAt(i + 1);
			// skip + or -
			if (cn == '+' || cn == '-') {
				++i;
			}
			ni = skipDigits(sql, i + 1, l);
			if (ni == i + 1) {
				return -1;
			}
			i = ni;
			if (i == l) {
				return i;
			}
			c = sql.charAt(i);
		}
		// skip type suffix
		if (c == 'f' || c == 'F' || c == 'd' || c == 'D') {
			++i;
		}
		if (i == l || isTokenBoundary(sql.charAt(i))) {
			return i;
		}
		return -1;
	}

	private static int skipDigits(String sql, int i, int l) {
		while (i < l) {
			char c = sql.charAt(i);
			if (c < '0' || c > '9') {
				break;
			}
			++i;
		}
		return i;
	}

	private static int skipHexDigits(String sql, int i, int l) {
		while (i < l) {
			char c = sql.charAt(i);
			if ((c < '0' || c > '9') && !isHexDigit(c)) {
				break;
			}
			++i;
		}
		return i;
	}

	private static boolean isHexDigit(char c) {
		return (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f');
	}

	/**
	 * Only these characters end a token. '.' acts as a boundary only in the number branch of
	 * maskLiterals.
	 */
	private static boolean isTokenBoundary(char c) {
		switch (c) {
			case ' ':
			case '\t':
			case '\r':
			case '\n':
			case '=':
			case '<':
			case '>':
			case '+':
			case '-':
			case '*':
			case '/':
			case ';':
			case '?':
			case ':':
			case '&':
			case '|':
			case '%':
			case '(':
			case ')':
			case ',':
				return true;
		}
		return false;
	}
}
