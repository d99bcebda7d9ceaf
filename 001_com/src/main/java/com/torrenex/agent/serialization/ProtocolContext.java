package com.torrenex.agent.serialization;

/**
 * State of one protocol link: the version number both sides agreed on, which decides the optional
 * fields that messages write and read.
 */
public class ProtocolContext {

	private final int version;

	public ProtocolContext(final int version) {
		this.version = version;
	}

	/**
	 * True when the agreed version is the given one or a later one.
	 */
	public boolean supports(final ProtocolVersion required) {
		return required.supports(this.version);
	}
}
