package com.torrenex.agent.util;

import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * A set of string prefixes, tested with one sorted lookup rather than a scan.
 */
public class PrefixSet {

	private static final Object PRESENT = new Object();

	private final NavigableMap<String, Object> prefixes = new TreeMap<String, Object>();

	public boolean addPrefix(String prefix) {
		// Returns true only when the prefix was not stored before.
		return prefixes.put(prefix, PRESENT) == null;
	}

	/**
	 * Checks whether the greatest stored prefix that is not after the given string is a prefix of it.
	 */
	public boolean matchesPrefix(String what) {
		if (what != null) {
			// The bound is inclusive, so a stored string equal to what counts as a prefix of it.
			NavigableMap<String, Object> headMap = prefixes.headMap(what, true);
			if (!headMap.isEmpty()) {
				String prefixFound = headMap.lastEntry().getKey();
				return what.startsWith(prefixFound);
			}
		}
		return false;
	}
}
