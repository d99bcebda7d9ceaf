package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.api.probe.ValueAggregator;

/**
 * Marked ScriptExposed, so this type is available to scripts at runtime.
 */
@ScriptExposed
public interface MethodHandler {
	/**
	 * Handles an invocation.
	 * 
	 * @param registry
	 *            The script context.
	 * @param scope
	 *            The object on which the method is called.
	 * @param args
	 *            The context arguments.
	 */
	void invoke(ValueAggregator registry, Object scope, Object[] args) throws Exception;
}
