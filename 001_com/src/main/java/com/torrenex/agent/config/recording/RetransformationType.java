package com.torrenex.agent.config.recording;

/**
 * When changed instrumentation is applied to classes that are already loaded.
 */
public enum RetransformationType {

	ALWAYS("On every configuration change"), FIRST_CONNECTION("Only on the first connection");

	private final String verbose;

	private RetransformationType(final String verbose) {
		this.verbose = verbose;
	}

	@Override
	public String toString() {
		return this.verbose;
	}
}
