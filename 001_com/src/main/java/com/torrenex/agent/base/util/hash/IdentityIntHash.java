package com.torrenex.agent.base.util.hash;

import java.io.Serializable;

/**
 * A hash that always returns the value itself.
 */
public class IdentityIntHash implements IntHash, Serializable {

	/**
	 * Shared stateless instance, so callers need not allocate their own.
	 */
	public static final IntHash INSTANCE = new IdentityIntHash();

	protected IdentityIntHash() {
	}

	public int hash(int value) {
		// Negative inputs yield negative hashes, which callers must handle.
		return value;
	}

}
