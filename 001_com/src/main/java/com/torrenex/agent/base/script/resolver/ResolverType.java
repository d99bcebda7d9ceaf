/*
 * Ways of turning a request into a name, looked up from configuration by either a key or a code.
 */
package com.torrenex.agent.base.script.resolver;

import com.torrenex.agent.base.EnumLabels;

public enum ResolverType {
	PATH("path", "1"), SCRIPT_SERVLET("script", "2"), SCRIPT_GENERIC("generic", "none");

	/**
	 * Checks each constant's key, then its code, in declaration order, so "2" and "script" both
	 * give SCRIPT_SERVLET; a null or unknown value returns defaultType.
	 */
	public static ResolverType fromValue(String type, ResolverType defaultType) {
		for (ResolverType t : values()) {
			if (t.key.equals(type) || (t.code != null && t.code.equals(type))) {
				return t;
			}
		}

		return defaultType;
	}

	private String key;
	private String code;

	ResolverType(String key, String code) {
		this.key = key;
		this.code = code;
	}

	public String getKey() {
		return this.key;
	}
	
	@Override
	public String toString() {
		return EnumLabels.labelOf(this);
	}
}
