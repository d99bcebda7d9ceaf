package com.torrenex.agent.base.util.hash;

/**
 * Maps a long to an int hash value, so distinct longs can collide.
 */
public interface LongHash {

	/**
	 * Hashes the specified long.
	 */
	int hash(long b);

}
