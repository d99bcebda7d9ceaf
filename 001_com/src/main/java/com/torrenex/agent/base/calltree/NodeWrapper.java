package com.torrenex.agent.base.calltree;

/**
 * Exposes a ControlObject through NodeView, passing its control id straight through.
 */
public class NodeWrapper implements NodeView {
	private final ControlObject node;

	public NodeWrapper(ControlObject node) {
		this.node = node;
	}

	public ControlObject getNode() {
		return node;
	}

	public int getControlId() {
		return node.getControlId();
	}
}
