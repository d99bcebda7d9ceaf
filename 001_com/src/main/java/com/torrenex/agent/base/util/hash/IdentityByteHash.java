package com.torrenex.agent.base.util.hash;

import java.io.Serializable;

/**
 * A hash that always returns the value itself.
 */
public class IdentityByteHash implements ByteHash, Serializable {

	/**
	 * Shared stateless instance, so callers need not allocate their own.
	 */
	public static final ByteHash INSTANCE = new IdentityByteHash();

	protected IdentityByteHash() {
	}

	public int hash(byte b) {
		// Sign extension applies, so byte -1 hashes to int -1, not 255.
		return b;
	}

}
