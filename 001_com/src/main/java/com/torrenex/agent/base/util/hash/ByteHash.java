package com.torrenex.agent.base.util.hash;

/**
 * Maps a single byte to an int hash value used as a table index source.
 */
public interface ByteHash {

	/**
	 * Hashes the specified byte and returns the hash value.
	 */
	int hash(byte b);

}
