/*
 * A series that averages its samples over fixed intervals and pushes one entry per interval into a
 * ring, with min and max per bucket when built with a MinMaxRingBuffer. Sample times are
 * nanoseconds. A sample in a later interval closes the open bucket, and offsetFor aligns snapshot
 * with a query time.
 */
package com.torrenex.server.cache.series;

import com.torrenex.agent.base.util.AgentFlags;
import com.torrenex.data.base.Interval;

/**
 * Averages the added samples per time bucket; buckets without samples are stored as missing values.
 */
public class BucketSeries extends Series
{
    /**
     * Nanosecond start of the open bucket; 0 means no sample has arrived yet.
     */
    private long bucketStart;

    public BucketSeries(int slots, Interval interval)
    {
        this(slots, interval, true);
    }

    public BucketSeries(int slots, Interval interval, boolean minMax)
    {
        super(interval, minMax ? new MinMaxRingBuffer(slots, Long.MIN_VALUE) : new RingBuffer(slots, Long.MIN_VALUE));
    }

    @Override
    public boolean addSample(long value, long dt)
    {
        if (bucketStart == 0)
        {
            // 1st element - point start time to bucket start
            bucketStart = dt;
        }
        // dt is in ns and intervalMillis in ms: with minute buckets, a sample 150 s after
        // bucketStart gives index 2, so the open bucket is closed, one empty slot is added and
        // bucketStart moves forward 120 s.
        int index = (int) ((dt - bucketStart) / 1000 / 1000 / intervalMillis);
        if (index > 0)
        {
            // flush bucket(s)
            if (count == 0)
            {
                // store a missing value for an empty bucket
                ring.add(Long.MIN_VALUE);
            }
            else if (ring instanceof MinMaxRingBuffer)
            {
                ((MinMaxRingBuffer) ring).add(AgentFlags.average(sum, count), minValue, maxValue);
            }
            else
            {
                ring.add(AgentFlags.average(sum, count));
            }
            for (int i = 1; i < index; i++)
            {
                ring.add(Long.MIN_VALUE);
            }
            reset();
            bucketStart += intervalMillis * index * 1000 * 1000;
        }

        super.addSample(value, dt);
        // True when at least one bucket was closed.
        return index > 0;
    }

    @Override
    protected void setStart(long dt)
    {
        this.bucketStart = dt;
    }

    @Override
    protected int offsetFor(long dt)
    {
        // A dt inside the first interval but off the bucket start still yields 1, so snapshot
        // appends the last value after the ring.
        int index = (int) ((dt - bucketStart) / 1000 / 1000 / intervalMillis);
        if (index == 0 && dt != bucketStart)
        {
            // don't return 0 for values off the bucket start
            return 1;
        }
        return index;
    }

    /**
     * Needs the MinMaxRingBuffer ring, as built by default; mins and maxs need at least
     * sums.length entries, and bucketStart becomes dt.
     */
    public void addBuckets(long[] sums, long[] mins, long[] maxs, long dt)
    {
        setStart(dt);
        for (int i = 0; i < sums.length; i++)
        {
            ((MinMaxRingBuffer) ring).add(sums[i], mins[i], maxs[i]);
        }
    }

}
