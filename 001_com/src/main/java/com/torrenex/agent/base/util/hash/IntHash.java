package com.torrenex.agent.base.util.hash;

/**
 * Maps an int to an int hash value; the result may be negative.
 */
public interface IntHash {

	/**
	 * Hashes the specified integer.
	 */
	int hash(int b);

}
