/*
 * Callback that takes the aggregator and one argument and returns a boolean.
 */
package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.api.probe.ValueAggregator;

public interface BooleanCallback {
	boolean test(ValueAggregator registry, Object arg0) throws Exception;
}
