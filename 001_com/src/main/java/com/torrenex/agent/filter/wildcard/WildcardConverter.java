package com.torrenex.agent.filter.wildcard;

/**
 * Turns a wildcard filter into a regular expression: '*' matches any run of characters, and with
 * singleCharWildcard '?' matches one character. Every other character stands for itself. URL
 * filters pass false, because '?' starts the query string there.
 */
public final class WildcardConverter {

	private WildcardConverter() {
	}

	public static String toRegex(final String wildcard, final boolean singleCharWildcard) {
		final StringBuilder regex = new StringBuilder(wildcard.length() + 8);
		final StringBuilder literal = new StringBuilder();
		for (int i = 0; i < wildcard.length(); i++) {
			final char c = wildcard.charAt(i);
			if (c == '*' || c == '?' && singleCharWildcard) {
				appendLiteral(regex, literal);
				regex.append(c == '*' ? ".*" : ".");
			} else {
				literal.append(c);
			}
		}
		appendLiteral(regex, literal);
		return regex.toString();
	}

	/**
	 * A regular expression matching any of the comma-separated wildcards.
	 */
	public static String toRegexList(final String wildcards, final boolean singleCharWildcard) {
		final StringBuilder regex = new StringBuilder();
		for (final String wildcard : wildcards.split(",")) {
			regex.append(regex.length() == 0 ? "" : "|").append(toRegex(wildcard.trim(), singleCharWildcard));
		}
		return regex.toString();
	}

	private static void appendLiteral(final StringBuilder regex, final StringBuilder literal) {
		if (literal.length() > 0) {
			regex.append(java.util.regex.Pattern.quote(literal.toString()));
			literal.setLength(0);
		}
	}
}
