package com.torrenex.web.views.data.common.timerange;

import java.io.Serializable;

/**
 * The time range last chosen for one kind of interval: the interval, its end time and whether it
 * follows the current time. Views of the same kind start with it.
 */
public class TimeRangeQuery<I> implements Serializable {

	private final I interval;
	private final long endTime;
	private final boolean now;

	private TimeRangeQuery(I interval, long endTime, boolean now) {
		this.interval = interval;
		this.endTime = endTime;
		this.now = now;
	}

	public static <I> TimeRangeQuery<I> of(I interval, long endTime, boolean now) {
		return new TimeRangeQuery<>(interval, endTime, now);
	}

	public I getInterval() {
		return interval;
	}

	public long getEndTime() {
		return endTime;
	}

	public boolean isNow() {
		return now;
	}
}
