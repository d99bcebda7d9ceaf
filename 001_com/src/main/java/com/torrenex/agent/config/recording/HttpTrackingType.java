/*
 * Two URL tracking modes; toString returns each constant's display label.
 */
package com.torrenex.agent.config.recording;

public enum HttpTrackingType {

	ALL("All URLs"), REGEXP("Regular expression");

	private final String verbose;

	private HttpTrackingType(final String verbose) {
		this.verbose = verbose;
	}

	@Override
	public String toString() {
		return this.verbose;
	}
}
