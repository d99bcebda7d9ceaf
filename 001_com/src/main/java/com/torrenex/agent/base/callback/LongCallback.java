/*
 * Computes a long from an aggregator and a caller class, taking either six separate arguments or a
 * scope plus an argument array.
 */
package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.api.probe.ValueAggregator;

public interface LongCallback {
	long handle(ValueAggregator varAggregator, Class caller, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) throws Exception;

	long handle(ValueAggregator varAggregator, Class caller, Object scope, Object[] args) throws Exception;
}
