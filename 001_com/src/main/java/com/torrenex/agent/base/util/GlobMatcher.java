package com.torrenex.agent.base.util;

/**
 * Matches text against a wildcard pattern: <code>*</code> stands for any run of characters,
 * <code>?</code> for one character.
 */
public class GlobMatcher {

	public static class GlobOptions {
		final boolean caseSensitive;
		final boolean pathSeparators;

		/**
		 * @param caseSensitive whether letters must match in case
		 * @param pathSeparators whether the wildcards stop at '/', so that they match within one
		 *            path segment only
		 */
		public GlobOptions(boolean caseSensitive, boolean pathSeparators) {
			this.caseSensitive = caseSensitive;
			this.pathSeparators = pathSeparators;
		}
	}

	public static boolean matches(String pattern, String text, GlobOptions options) {
		int p = 0;
		int t = 0;
		int starPattern = -1;
		int starText = -1;
		while (t < text.length()) {
			char c = text.charAt(t);
			if (p < pattern.length() && pattern.charAt(p) == '*') {
				starPattern = p++;
				starText = t;
			} else if (p < pattern.length() && (pattern.charAt(p) == '?' ? !isSeparator(c, options) : same(pattern.charAt(p), c, options))) {
				p++;
				t++;
			} else if (starPattern >= 0 && !isSeparator(text.charAt(starText), options)) {
				// let the last star take one more character
				p = starPattern + 1;
				t = ++starText;
			} else {
				return false;
			}
		}
		while (p < pattern.length() && pattern.charAt(p) == '*') {
			p++;
		}
		return p == pattern.length();
	}

	private static boolean isSeparator(char c, GlobOptions options) {
		return options.pathSeparators && c == '/';
	}

	private static boolean same(char a, char b, GlobOptions options) {
		return a == b || (!options.caseSensitive && Character.toLowerCase(a) == Character.toLowerCase(b));
	}
}
