package com.torrenex.agent.base.flags;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps class names to registered replacement names; unmapped names are returned unchanged.
 */
public class ClassNameMapper 
{
	/**
	 * Plain HashMap with no locking, so addMapping must not run while other threads call lookup.
	 */
	private static Map<String, String> overrides = new HashMap<String, String>();

	public static String lookup(String className)
	{
		String result = overrides.get(className);
		if (result != null)
			return result;
		return className;
	}

	public static void addMapping(String originalIntf, String name) {
		overrides.put(originalIntf, name);
	}

	private ClassNameMapper() { }
}
