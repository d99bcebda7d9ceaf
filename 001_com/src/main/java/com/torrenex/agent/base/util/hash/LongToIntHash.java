package com.torrenex.agent.base.util.hash;

import java.io.Serializable;

/**
 * A hash that folds a long into an int by xor-ing its upper and lower 32
 * bits.
 */
public class LongToIntHash implements LongHash, Serializable {

	/**
	 * Shared stateless instance, so callers need not allocate their own.
	 */
	public static final LongHash INSTANCE = new LongToIntHash();

	protected LongToIntHash() {
	}

	public int hash(long value) {
		// The unsigned shift keeps the sign from smearing, so 0x100000001L folds to 0 and -1L
		// folds to 0.
		return (int) (value ^ (value >>> 32));
	}

}
