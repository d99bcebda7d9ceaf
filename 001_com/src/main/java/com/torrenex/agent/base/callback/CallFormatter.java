/*
 * Builds a description string from an aggregator, a caller class and a scope, with the arguments
 * passed either as five separate values or as one array.
 */
package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.api.probe.ValueAggregator;

public interface CallFormatter {
	String describe(ValueAggregator aggregator, Class caller, Object scope, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception;

	String describe(ValueAggregator aggregator, Class caller, Object scope, Object[] arguments) throws Exception;
}
