/*
 * Callback that turns one argument into a string, using the aggregator.
 */
package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.api.probe.ValueAggregator;

public interface StringCallback {
	String format(ValueAggregator registry, Object arg0) throws Exception;
}
