/*
 * Two filter modes; toString returns each constant's display label.
 */
package com.torrenex.agent.config.recording;

public enum FilterType {

	COMPACT("Compact"), IGNORE("Ignore");

	private final String verbose;

	private FilterType(final String verbose) {
		this.verbose = verbose;
	}

	@Override
	public String toString() {
		return this.verbose;
	}
}
