package com.torrenex.agent.base.util.log;

/**
 * The categories of the agent log. Each category has a bit in the native log level mask and a
 * name that the log level settings use.
 */
public enum LogCategory2 {
	COMMON("Common"),
	SAMPLING("Sampling"),
	INSTRUMENTATION("Instrumentation"),
	PROBES("Probes"),
	COMMUNICATION("Communication"),
	MBEAN("MBean"),
	USER("User");

	private final String name;

	LogCategory2(String name) {
		this.name = name;
	}

	/**
	 * The code of the category on the native side.
	 */
	public int getCode() {
		return ordinal();
	}

	/**
	 * The bit of the category in the native level mask.
	 */
	public int mask() {
		return 1 << ordinal();
	}

	public String getName() {
		return name;
	}

	/**
	 * The prefix of the category's lines in the agent log, e.g. <code>[Probes] </code>.
	 */
	@Override
	public String toString() {
		return "[" + name + "] ";
	}
}
