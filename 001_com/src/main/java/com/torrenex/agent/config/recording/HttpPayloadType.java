/*
 * Three payload selection modes; toString returns each constant's display label.
 */
package com.torrenex.agent.config.recording;

public enum HttpPayloadType {

	ALL("All URLs"), UNTRACKED("Untracked URLs"), REGEXP("Regular expression");

	private final String verbose;

	private HttpPayloadType(final String verbose) {
		this.verbose = verbose;
	}

	@Override
	public String toString() {
		return this.verbose;
	}
}
