package com.torrenex.agent.serialization;

/**
 * Versions of the agent protocol in release order, numbered from 1; a peer supports every version
 * up to its own number.
 */
public enum ProtocolVersion {

	V1, V2, V3, V4, V5, V6, V7;

	/**
	 * True when a peer speaking the given version number understands data that requires this
	 * version.
	 */
	public boolean supports(final int version) {
		return version > ordinal();
	}
}
