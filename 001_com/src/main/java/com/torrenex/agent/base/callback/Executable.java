/*
 * Callback run against an aggregator; it returns nothing and may throw.
 */
package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.api.probe.ValueAggregator;

public interface Executable {
	void execute(ValueAggregator registry) throws Exception;
}
