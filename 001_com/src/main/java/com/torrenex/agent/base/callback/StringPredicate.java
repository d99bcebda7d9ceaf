/*
 * Boolean test of whether a string is accepted, given an aggregator.
 */
package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.api.probe.ValueAggregator;

public interface StringPredicate {
	boolean accepts(ValueAggregator aggregator, String arg) throws Exception;
}
