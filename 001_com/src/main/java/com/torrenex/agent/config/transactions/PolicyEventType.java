package com.torrenex.agent.config.transactions;

import com.torrenex.agent.config.base.ShortNameProvider;
import com.torrenex.agent.sampling.tree.TransactionTreePolicyType;

/**
 * How a transaction invocation is classified by its policy. The sampling identifier is the byte
 * stored with each sample.
 */
public enum PolicyEventType implements ShortNameProvider {

	NORMAL("Normal", "Normal", 0, TransactionTreePolicyType.NORMAL),
	SLOW("Slow", "Slow", 1, TransactionTreePolicyType.SLOW),
	VERY_SLOW("Very slow", "V. slow", 2, TransactionTreePolicyType.VERY_SLOW),
	ERROR("Error", "Error", 3, TransactionTreePolicyType.ERROR),
	// an overdue transaction is kept in the tree as a normal one
	OVERDUE("Overdue", "Overdue", 4, TransactionTreePolicyType.NORMAL);

	private final String verbose;
	private final String shortName;
	private final byte samplingIdentifier;
	private final TransactionTreePolicyType transactionTreePolicyType;

	private PolicyEventType(final String verbose, final String shortName, final int samplingIdentifier,
			final TransactionTreePolicyType transactionTreePolicyType) {
		this.verbose = verbose;
		this.shortName = shortName;
		this.samplingIdentifier = (byte) samplingIdentifier;
		this.transactionTreePolicyType = transactionTreePolicyType;
	}

	public TransactionTreePolicyType getTransactionTreePolicyType() {
		return this.transactionTreePolicyType;
	}

	/**
	 * The first type kept in the tree under the given tree type; null for PARTIAL.
	 */
	public static PolicyEventType getByTransactionTreeType(final TransactionTreePolicyType treeType) {
		for (final PolicyEventType type : values()) {
			if (type.transactionTreePolicyType == treeType) {
				return type;
			}
		}
		return null;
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

	/**
	 * The word after a count of transactions of this type, for example "slow" in "42 (3.50 %) slow".
	 */
	public String getTransactionCountQualifier() {
		return this.verbose.toLowerCase();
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
