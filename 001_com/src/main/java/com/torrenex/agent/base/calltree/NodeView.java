package com.torrenex.agent.base.calltree;

/**
 * A read-only view of a call tree node and its control id.
 */
public interface NodeView {
	ControlObject getNode();

	int getControlId();
}
