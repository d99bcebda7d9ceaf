package com.torrenex.agent.base.util;

/**
 * Appends selected segments of a URL path, with purely numeric segments (ids) replaced by a
 * placeholder, so that URLs that differ only in ids give the same name.
 */
public class NumericIdMasker {

	public static final String ID_PLACEHOLDER = "<id>";

	/**
	 * Appends the path segments <code>fromSegment</code> to <code>toSegment</code> (counted from
	 * 1, both included) separated by '/'.
	 *
	 * @param replaceIds whether numeric segments are replaced by the placeholder
	 * @param leadingSlash whether a '/' goes before the first appended segment as well
	 */
	public static void appendMaskedPath(StringBuilder sb, String path, int fromSegment, int toSegment, boolean replaceIds,
			String placeholder, boolean leadingSlash) {
		if (path == null) {
			return;
		}
		int segment = 0;
		int start = path.startsWith("/") ? 1 : 0;
		boolean first = true;
		while (start <= path.length() && segment < toSegment) {
			int end = path.indexOf('/', start);
			if (end < 0) {
				end = path.length();
			}
			segment++;
			if (segment >= fromSegment && (end > start || end < path.length())) {
				if (!first || leadingSlash) {
					sb.append('/');
				}
				first = false;
				if (replaceIds && isNumeric(path, start, end)) {
					sb.append(placeholder);
				} else {
					sb.append(path, start, end);
				}
			}
			start = end + 1;
		}
	}

	private static boolean isNumeric(String path, int start, int end) {
		if (start == end) {
			return false;
		}
		for (int i = start; i < end; i++) {
			if (!Character.isDigit(path.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
