/*
 * Turns a probe's summed source values into its displayed target values.
 */
package com.torrenex.agent.probe;

public interface Aggregator {

	void aggregate(long[] sourceValues, long[] targetValues);
}
