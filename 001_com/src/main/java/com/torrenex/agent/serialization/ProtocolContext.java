package com.torrenex.agent.serialization;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * State of one protocol link: the version number both sides agreed on, which decides the optional
 * fields that messages write and read, and one attribute map that requests and results share
 * while an exchange runs.
 */
public class ProtocolContext {

	/**
	 * Role of a connection: the primary one registers the agent with the server; secondary
	 * connections carry extra transfers.
	 */
	public enum Role {
		PRIMARY, SECONDARY
	}

	private final int version;

	private final Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<String, Object>());

	private boolean finished;

	private boolean complete;

	public ProtocolContext(final int version) {
		this.version = version;
	}

	/**
	 * True when the agreed version is the given one or a later one.
	 */
	public boolean supports(final ProtocolVersion required) {
		return required.supports(this.version);
	}

	public Object get(final String key) {
		return attributes.get(key);
	}

	public void put(final String key, final Object value) {
		attributes.put(key, value);
	}

	public Object getAttribute(final String key) {
		return get(key);
	}

	public void setAttribute(final String key, final Object value) {
		put(key, value);
	}

	public void setProperty(final String key, final Object value) {
		put(key, value);
	}

	/**
	 * Set by a result that ends the link after it is sent; the peer then closes the connection.
	 */
	public void setFinished(final boolean finished) {
		this.finished = finished;
	}

	public boolean isClosing() {
		return finished;
	}

	public void setComplete(final boolean complete) {
		this.complete = complete;
	}

	public boolean isComplete() {
		return complete;
	}
}
