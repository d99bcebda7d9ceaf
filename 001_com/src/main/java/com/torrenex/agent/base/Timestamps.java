package com.torrenex.agent.base;

import com.torrenex.agent.base.metrics.Metric;

/**
 * Stamps the start and end of an operation recorded as a metric, on the agent's clock: the start
 * goes into the timestamp, the end turns it into the elapsed time.
 */
public final class Timestamps {
	private Timestamps() {
	}

	public static void stampStart(Metric metric) {
		metric.setTimestamp(AgentBootstrap.currentTimestamp());
	}

	public static void stampEnd(Metric metric) {
		metric.setTime(AgentBootstrap.currentTimestamp() - metric.getTimestamp());
	}
}
