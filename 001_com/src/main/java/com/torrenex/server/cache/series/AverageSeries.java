/*
 * A series whose every added sample is closed at once into its own ring slot, so the ring holds
 * one entry per call rather than per time interval.
 */
package com.torrenex.server.cache.series;

import com.torrenex.agent.base.util.AgentFlags;
import com.torrenex.data.base.Interval;

/**
 * Pushes every added sample into the ring buffer as its own slot average.
 */
public class AverageSeries extends Series
{

    public AverageSeries(int slots, Interval interval)
    {
        super(interval, new RingBuffer(slots, Long.MIN_VALUE));
    }

    @Override
    public boolean addSample(long value, long dt)
    {
        super.addSample(value, dt);
        takeAverage();
        return true;
    }

    public long takeAverage()
    {
        // If only a missing value was added, count is 0 and a Long.MIN_VALUE slot is stored.
        long avg = count == 0 ? Long.MIN_VALUE : AgentFlags.average(sum, count);
        ring.add(avg);
        reset();
        return avg;
    }
}
