/*
 * Callback that yields a long measurement from the aggregator alone.
 */
package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.api.probe.ValueAggregator;

public interface LongMeasurer {
	long measure(ValueAggregator registry) throws Exception;
}
