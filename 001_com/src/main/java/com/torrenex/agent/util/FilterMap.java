package com.torrenex.agent.util;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Maps class-name prefixes to values. A lookup returns the value of the nearest stored prefix.
 */
public class FilterMap<T> {
	private NavigableMap<String, T> map = new TreeMap<String, T>();

	public T put(String className, T value) {
		return map.put(className, value);
	}
	
	/**
	 * Looks up the greatest key that is not after the given name and is a prefix of the name, and returns its value.
	 */
	public T findByPrefix(String className) {
		if (className != null) {
			// Keys not after className are tested from the greatest down; the first prefix found is the longest. The bound is inclusive,
			// so an exact key matches. A null name yields null.
			NavigableMap<String, T> headMap = map.headMap(className, true);
			if (!headMap.isEmpty()) {
				for (Map.Entry<String, T> entry : headMap.descendingMap().entrySet()) {
					if (className.startsWith(entry.getKey())) {
						return entry.getValue();
					}
				}
			}
		}
		return null;
	}
}
