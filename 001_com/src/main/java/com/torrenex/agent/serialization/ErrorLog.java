package com.torrenex.agent.serialization;

/**
 * The agent's link to the server. This holds the protocol constants both sides check during the
 * handshake.
 */
public class ErrorLog {

	/**
	 * Oldest protocol version the server accepts from an agent (the number of ProtocolVersion.V1).
	 */
	public static final int MIN_VERSION = 1;

}
