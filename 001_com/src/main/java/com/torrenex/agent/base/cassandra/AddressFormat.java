/*
 * Enum of two address formats, each matched by a key or a numeric-string alias; fromValue checks
 * both and falls back to a caller-given default.
 */
package com.torrenex.agent.base.cassandra;

import com.torrenex.agent.base.EnumLabels;

public enum AddressFormat {
	IP("ip", "1"),
	IP_AND_PORT("ipAndPort", "2");

    /**
     * Example: "2" or "ipAndPort" gives IP_AND_PORT, while null or an unmatched string returns
     * defaultValue.
     */
    public static AddressFormat fromValue(String v, AddressFormat defaultValue) {
        for (AddressFormat c: AddressFormat.values()) {
            if (c.key.equals(v) || (c.alias != null && c.alias.equals(v))) {
                return c;
            }
        }
        return defaultValue;
    }

    private String key;
    private String alias;
    AddressFormat(String key, String alias) {
    	this.key = key;
    	this.alias = alias;
    }
    public String getKey() {
		return key;
    }
    @Override
    public String toString() {
    	return EnumLabels.labelOf(this);
    }
}
