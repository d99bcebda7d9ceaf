package com.torrenex.agent.instrument.definition.handler;

/**
 * A definition whose handler receives the arguments of the woven method as an Object[] on enter.
 */
public interface HandlerDefinition {
	boolean isCapturingArgs();
}
