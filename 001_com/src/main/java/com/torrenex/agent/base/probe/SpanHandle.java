package com.torrenex.agent.base.probe;

import com.torrenex.agent.base.flags.MetricId;

/**
 * The position of a thread's current frame as the agent hands it out: the probe index and
 * timestamp of a MetricId plus the hit count and time a metric opened from it takes over.
 */
public class SpanHandle extends MetricId {
    private final int hitCount;
    private final long time;

    public SpanHandle(int probeIndex, int hitCount, long timestamp, long time) {
        super(probeIndex);
        setTimestamp(timestamp);
        this.hitCount = hitCount;
        this.time = time;
    }

    public int getHitCount() {
        return hitCount;
    }

    public long getTime() {
        return time;
    }
}
