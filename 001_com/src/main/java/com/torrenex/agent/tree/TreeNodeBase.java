package com.torrenex.agent.tree;

import com.torrenex.agent.probe.Payload;

import java.util.Collection;

/**
 * A node of a transaction tree that keeps the payloads of its calls, as the server stores it.
 */
public abstract class TreeNodeBase<I, T extends TreeNodeBase<I, T>> extends Node<I, T> {

	protected TreeNodeBase() {
	}

	public abstract Collection<Payload> getPayloads();
}
