/*
 * Filters the JVM list to connected or recently seen JVMs. toString returns the long display name,
 * and getShortName returns the short label.
 */
package com.torrenex.data.vmdata;

import com.torrenex.agent.config.base.ShortNameProvider;

public enum VmFilter implements ShortNameProvider {
	CONNECTED("Connected JVMs", "Connected"), RECENT("Recently seen JVMs", "Recent");

	private String displayName;
	private String shortName;


	VmFilter(String displayName, String shortName) {
		this.displayName = displayName;
		this.shortName = shortName;
	}


	@Override
	public String getShortName() {
		return shortName;
	}


	@Override
	public String toString() {
		return displayName;
	}
}
