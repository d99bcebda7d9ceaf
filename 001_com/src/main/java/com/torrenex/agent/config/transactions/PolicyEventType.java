package com.torrenex.agent.config.transactions;

import com.torrenex.agent.config.base.ShortNameProvider;

/**
 * How a transaction invocation is classified by its policy. The sampling identifier is the byte
 * stored with each sample.
 */
public enum PolicyEventType implements ShortNameProvider {

	NORMAL("Normal", "Normal", 0),
	SLOW("Slow", "Slow", 1),
	VERY_SLOW("Very slow", "V. slow", 2),
	ERROR("Error", "Error", 3),
	OVERDUE("Overdue", "Overdue", 4);

	private final String verbose;
	private final String shortName;
	private final byte samplingIdentifier;

	private PolicyEventType(final String verbose, final String shortName, final int samplingIdentifier) {
		this.verbose = verbose;
		this.shortName = shortName;
		this.samplingIdentifier = (byte) samplingIdentifier;
	}

	public byte getSamplingIdentifier() {
		return this.samplingIdentifier;
	}

	/**
	 * Returns null for an identifier that no type has.
	 */
	public static PolicyEventType getBySamplingIdentifier(final byte samplingIdentifier) {
		for (final PolicyEventType type : values()) {
			if (type.samplingIdentifier == samplingIdentifier) {
				return type;
			}
		}
		return null;
	}

	@Override
	public String getShortName() {
		return this.shortName;
	}

	@Override
	public String toString() {
		return this.verbose;
	}
}
