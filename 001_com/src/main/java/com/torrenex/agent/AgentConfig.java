package com.torrenex.agent;

/**
 * Typed access to the agent settings. A setting <code>key</code> is read from the system property
 * <code>torrenex.key</code>; a missing or malformed value gives the default.
 */
public class AgentConfig {

	private static final String PREFIX = "torrenex.";

	public static String getProperty(String key) {
		return System.getProperty(PREFIX + key);
	}

	public static String getProperty(String key, String defaultValue) {
		return System.getProperty(PREFIX + key, defaultValue);
	}

	public static int getInt(String key, int defaultValue) {
		String value = getProperty(key);
		try {
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static long getLong(String key, long defaultValue) {
		String value = getProperty(key);
		try {
			return value == null ? defaultValue : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		String value = getProperty(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	/**
	 * A setting that is off unless set to <code>true</code>.
	 */
	public static boolean getFlag(String key) {
		return getBoolean(key, false);
	}
}
