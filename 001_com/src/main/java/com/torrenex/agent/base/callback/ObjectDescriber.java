package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.api.probe.ValueAggregator;

/**
 * Callback producing a string description for a single argument.
 */
public interface ObjectDescriber {
	/**
	 * Describes an argument.
	 *
	 * @param varAggregator The variable registry.
	 * @param arg The argument to describe.
	 * 
	 * @return The description.
	 */
	String describe(ValueAggregator varAggregator, Object arg) throws Exception;
}
