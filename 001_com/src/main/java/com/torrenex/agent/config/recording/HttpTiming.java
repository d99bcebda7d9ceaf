/*
 * Two timing modes for HTTP calls; toString returns each constant's display label.
 */
package com.torrenex.agent.config.recording;

public enum HttpTiming {

	INITIAL_RESPONSE("Initial Response Only"), BODY_CONSUMED("Including response body consumption");

	private String verbose;

	HttpTiming(final String verbose) {
		this.verbose = verbose;
	}

	@Override
	public String toString() {
		return verbose;
	}
}
