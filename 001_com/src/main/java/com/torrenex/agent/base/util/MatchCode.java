package com.torrenex.agent.base.util;

/**
 * The probe options for a class, method or field name, as the native agent reads them from the
 * maps that {@link com.torrenex.agent.base.ProbeDispatcher#registerProbes} hands over. The native
 * side creates entries through {@link #a(String, String)}.
 */
public class MatchCode {

	private final String name;
	private final String code;

	private MatchCode(String name, String code) {
		this.name = name;
		this.code = code;
	}

	/**
	 * Creates the options entry for a name.
	 */
	public static MatchCode a(String name, String code) {
		return new MatchCode(name, code);
	}

	@Override
	public String toString() {
		return name + "=" + code;
	}
}
