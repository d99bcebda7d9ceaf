/*
 * Boolean check on an attribute name string, given an aggregator.
 */
package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.api.probe.ValueAggregator;

public interface StringCheck {
	boolean check(ValueAggregator registry, String attributeName) throws Exception;
}
