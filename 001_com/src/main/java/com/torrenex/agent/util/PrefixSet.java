package com.torrenex.agent.util;

import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * A set of string prefixes, tested with sorted lookups rather than a scan.
 */
public class PrefixSet {

	private static final Object PRESENT = new Object();

	private final NavigableMap<String, Object> prefixes = new TreeMap<String, Object>();

	public boolean addPrefix(String prefix) {
		// Returns true only when the prefix was not stored before.
		return prefixes.put(prefix, PRESENT) == null;
	}

	/**
	 * Checks whether any stored prefix is a prefix of the given string.
	 */
	public boolean matchesPrefix(String what) {
		if (what != null) {
			// The bound is inclusive, so a stored string equal to what counts as a prefix of it.
			String key = what;
			while (true) {
				NavigableMap<String, Object> headMap = prefixes.headMap(key, true);
				if (headMap.isEmpty()) {
					break;
				}
				String prefixFound = headMap.lastEntry().getKey();
				if (key.startsWith(prefixFound)) {
					return true;
				}
				// Any stored prefix of key must also be a prefix of what key shares with prefixFound.
				int common = 0;
				while (common < key.length() && common < prefixFound.length()
						&& key.charAt(common) == prefixFound.charAt(common)) {
					common++;
				}
				key = key.substring(0, common);
			}
		}
		return false;
	}
}
