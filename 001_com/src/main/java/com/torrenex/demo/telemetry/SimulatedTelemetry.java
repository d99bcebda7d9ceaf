/*
 * Generates and caches two synthetic telemetry lines per telemetry id, covering the seven days
 * before the first request for that id, and serves windows of them as TelemetryData. getTelemetry
 * calls getSeries, which on a cache miss steps from now minus seven days up to now with a spacing
 * chosen by time and draws each value from the server's shared Random. Later calls reuse the
 * cached series, so the data does not move forward with the clock. A window is cut by a linear
 * search over the timestamps and widened by one sample on each side.
 */
package com.torrenex.demo.telemetry;

import com.torrenex.agent.config.telemetry.TelemetryUnit;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryData;
import com.torrenex.data.vmdata.TelemetryNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class SimulatedTelemetry {
	/**
	 * Three parallel lists of equal length: index i holds a timestamp and the values of both feeds
	 * at that time.
	 */
	private static class Series {
		List<Long> timestamps;
		List<Long> feedOne;
		List<Long> feedTwo;

		Series(List<Long> timestamps, List<Long> feedOne, List<Long> feedTwo) {
			super();
			this.timestamps = timestamps;
			this.feedOne = feedOne;
			this.feedTwo = feedTwo;
		}

	}

	private static final String FEED_ONE = "Feed 1";
	private static final String FEED_TWO = "Feed 2";

	private DemoServer server;

	/**
	 * Keyed by telemetry id and filled on first use; entries are never removed.
	 */
	private Map<String, Series> seriesCache = new HashMap<>();

	public SimulatedTelemetry(DemoServer demoServer) {
		this.server = demoServer;
	}

	public TelemetryData getTelemetry(String telemetryId, long start, long end) {
		Series series = getSeries(telemetryId);
		List<Long> timestamps = series.timestamps;
		int startInd, endInd;
		if (overlaps(timestamps, start, end)) {
			// Steps back one sample so the line begins before the window. With timestamps 0, 60,
			// 120 and start 70, indexAtOrAfter gives 2 and startInd becomes 1, the sample at 60.
			startInd = Math.max(0, indexAtOrAfter(timestamps, start) - 1);
			// subList excludes its upper bound, so endInd is the exclusive end of the slice and
			// takes in the first sample at or after end. When end lies past every sample,
			// indexAtOrAfter returns size and the clamp keeps the end at size.
			endInd = Math.min(timestamps.size(), indexAtOrAfter(timestamps, end) + 1);
		} else {
			// No overlap gives empty slices, so the node and the timestamps are empty arrays
			// rather than null.
			startInd = 0;
			endInd = 0;
		}
		TelemetryData data = new TelemetryData();
		TelemetryNode root = new TelemetryNode("Example data", true);
		root.setTelemetryUnit(TelemetryUnit.PLAIN, 0);
		data.setRootNode(root);
		TelemetryNode.Data line1 = root.addData(FEED_ONE, "one");
		TelemetryNode.Data line2 = root.addData(FEED_TWO, "two");
		line1.setData(toArray(series.feedOne.subList(startInd, endInd)));
		line2.setData(toArray(series.feedTwo.subList(startInd, endInd)));
		data.setTimestamps(toArray(timestamps.subList(startInd, endInd)));
		return data;
	}

	private boolean overlaps(List<Long> timestamps, long start, long end) {
		if (timestamps.size() == 0) {
			return false;
		}
		long t0 = timestamps.get(0);
		long tEnd = timestamps.get(timestamps.size() - 1);
		// Both comparisons are strict, so a window that only touches the first or last sample
		// counts as no overlap and returns nothing.
		return start < tEnd && end > t0;
	}

	private Series getSeries(String telemetryId) {
		Series series = seriesCache.get(telemetryId);
		if (series == null) {
			long now = server.getServerTime();
			Random random = server.getRandom();
			List<Long> timestamps = new ArrayList<>();
			List<Long> feedOne = new ArrayList<>();
			List<Long> feedTwo = new ArrayList<>();
			long start = now - TimeUnit.DAYS.toMillis(7);
			// The step is chosen by how far t lies from now. The first step, seven days back, is
			// one hour, and steps shrink as t nears now. Every timestamp is strictly before now.
			for (long t = start; t < now; t += time(now - t)) {
				timestamps.add(t);
				feedOne.add(sampleValue(telemetryId, FEED_ONE, t, random));
				feedTwo.add(sampleValue(telemetryId, FEED_TWO, t, random));
			}
			series = new Series(timestamps, feedOne, feedTwo);
			seriesCache.put(telemetryId, series);
		}
		return series;
	}

	/**
	 * Linear scan over the ascending timestamps; returns size when every timestamp is earlier than
	 * time.
	 */
	private int indexAtOrAfter(List<Long> timestamps, long time) {
		for (int i = 0; i < timestamps.size(); i++) {
			if (timestamps.get(i) >= time) {
				return i;
			}
		}
		return timestamps.size();
	}

	private long[] toArray(List<Long> longList) {
		long[] array = new long[longList.size()];
		Arrays.setAll(array, longList::get);
		return array;
	}

	/**
	 * Samples a random value once every minute for the last hour, every half hour for the last day and
	 * once every hour for the last week.
	 */
	private long time(long ago) {
		// The comparisons are strict, so a point exactly one day old gets the 30-minute step and
		// one exactly one hour old gets the 1-minute step.
		if (ago > TimeUnit.DAYS.toMillis(1)) {
			return TimeUnit.HOURS.toMillis(1);
		} else if (ago > TimeUnit.HOURS.toMillis(1)) {
			return TimeUnit.MINUTES.toMillis(30);
		} else {
			return TimeUnit.MINUTES.toMillis(1);
		}
	}

	private long sampleValue(String telemetryId, String feedId, long now, Random random) {
		// The base level is scaled by 1 + (0.1 - n/500), with n drawn from 0 to 99, plus 0.3 times
		// a sine of the timestamp over 10,800,000 ms. The random part therefore runs from +0.1
		// down to -0.098. With base 100000, n = 50 and a sine of 0, the value is 100000.
		return (long) (baseLevel(telemetryId, feedId) * (1f + (0.1f - 1f * random.nextInt(100) / 500f) + 0.3 * Math.sin(1f * now / (180 * 60000))));
	}

	private double baseLevel(String telemetryId, String feedId) {
		// The heap id gets the larger bases, 100000 for the first feed and 300000 for the second;
		// every other id uses 30 and 60.
		if (telemetryId.equals(Telemetry.HEAP.getMainId())) {
			return feedId.equals(FEED_ONE) ? 100000f : 300000;
		} else {
			return feedId.equals(FEED_ONE) ? 30f : 60;
		}
	}
}
