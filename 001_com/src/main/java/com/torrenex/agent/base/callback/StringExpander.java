/*
 * Callback that turns a given string into another one, given an aggregator.
 */
package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.api.probe.ValueAggregator;

public interface StringExpander {
	String expand(ValueAggregator registry, String result) throws Exception;
}
