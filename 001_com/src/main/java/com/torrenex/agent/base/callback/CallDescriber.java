package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.api.probe.ValueAggregator;

/**
 * Marked ScriptExposed; describes a call from its caller class, its target object and its
 * arguments.
 */
@ScriptExposed
public interface CallDescriber {
	/**
	 * Describes a call.
	 * @param varAggregator The variable registry.
	 * @param caller The calling class.
	 * @param scope The object on which this method is called.
	 * @param args The context arguments.
	 * 
	 * @return The description.
	 */
	String describeCall(ValueAggregator varAggregator, Class<?> caller, Object scope, Object[] args) throws Exception;
}
