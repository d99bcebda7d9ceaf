/*
 * Callback that receives an aggregator and one object and returns nothing.
 */
package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.api.probe.ValueAggregator;

public interface ObjectHandler {
	void accept(ValueAggregator registry, Object arg) throws Exception;
}
