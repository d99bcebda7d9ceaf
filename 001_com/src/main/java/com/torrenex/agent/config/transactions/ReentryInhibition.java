package com.torrenex.agent.config.transactions;

/**
 * Which nested invocations, while a transaction runs, are not recorded as transactions of their
 * own.
 */
public enum ReentryInhibition {

	NONE("None"),
	DEF("Same transaction definition"),
	GROUP("Same group"),
	TYPE("Same transaction type"),
	ALL("All transactions");

	private final String verbose;

	private ReentryInhibition(final String verbose) {
		this.verbose = verbose;
	}

	@Override
	public String toString() {
		return this.verbose;
	}
}
