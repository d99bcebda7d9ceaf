/*
 * Base for series that gather samples into a running sum, count, min and max and publish closed
 * values into the ring chosen by the subclass. Subclasses decide when a bucket closes. snapshot
 * copies the ring shifted by offsetFor, and addValues bulk-loads prepared values after setStart.
 * Long.MIN_VALUE marks a missing value throughout.
 */
package com.torrenex.server.cache.series;

import com.torrenex.data.base.Interval;

public abstract class Series
{
    protected final long intervalMillis;
    protected long sum;
    protected int count;
    /**
     * Latest sample, missing ones included; reset leaves it alone so snapshot can show it.
     */
    protected long last = Long.MIN_VALUE;
    protected long minValue = Long.MAX_VALUE;
    protected long maxValue = Long.MIN_VALUE;

    protected final RingBuffer ring;

    protected Series(Interval interval, RingBuffer ring)
    {
        this.ring = ring;
        this.intervalMillis = interval.getMillis();
    }

    public boolean addSample(long value, long dt)
    {
        if (value > Long.MIN_VALUE)
        {
            sum += value;
            count++;
            if (value < minValue)
            {
                minValue = value;
            }
            if (value > maxValue)
            {
                maxValue = value;
            }
        }
        last = value;

        // The base never closes a bucket; subclasses return true when they do.
        return false;
    }

    protected void reset()
    {
        sum = 0;
        count = 0;
        minValue = Long.MAX_VALUE;
        maxValue = Long.MIN_VALUE;
    }

    public long[] values()
    {
        long[] values = new long[ring.size()];
        for (int i = 0; i < ring.size(); i++)
        {
            values[i] = ring.get(i);
        }
        return values;
    }

    public Snapshot snapshot(long dt)
    {
        // Min and max start from the open bucket, so its samples count toward the range.
        Snapshot snapshot = new Snapshot(ring.size(), minValue, maxValue);
        int offset = offsetFor(dt);

        int slot = 0;
        // Ring entries from offset on move to the front; with 60 slots and offset 2, positions
        // 2..59 fill snapshot slots 0..57.
        for (int i = offset; i < ring.size(); i++)
        {
            snapshot.values[slot++] = ring.get(i);

            long value;
            value = ring.minAt(i);
            // Sentinel min and max from plain adds are skipped.
            if (value != Long.MIN_VALUE && value < snapshot.min)
            {
                snapshot.min = value;
            }
            value = ring.maxAt(i);
            if (value != Long.MAX_VALUE && value > snapshot.max)
            {
                snapshot.max = value;
            }
        }
        // Offset 1 puts the open bucket's last sample in the final slot; larger offsets pad with
        // missing values, e.g. offset 2 leaves the last two slots Long.MIN_VALUE.
        if (offset == 1)
        {
            snapshot.values[slot] = last;
        }
        else if (offset > 0)
        {
            for (int i = 0; i < offset && slot < snapshot.values.length; i++)
            {
                snapshot.values[slot++] = Long.MIN_VALUE;
            }
        }
        return snapshot;
    }

    protected int offsetFor(long dt)
    {
        return 0;
    }

    protected void setStart(long dt)
    {
        // ignore
    }

    public void addValues(long[] values, long dt)
    {
        setStart(dt);
        // Each loaded value serves as its own min and max.
        if (ring instanceof MinMaxRingBuffer)
        {
            MinMaxRingBuffer mm = (MinMaxRingBuffer) ring;
            for (long v : values)
            {
                mm.add(v, v, v);
            }
        }
        else
        {
            for (long v : values)
            {
                ring.add(v);
            }
        }
    }

    public static class Snapshot
    {
        private long[] values;
        private long min;
        private long max;

        public Snapshot(int size, long min, long max)
        {
            this.min = min;
            this.max = max;
            this.values = new long[size];
        }

        public long[] getValues()
        {
            return values;
        }

        public long getMin()
        {
            return min;
        }

        public long getMax()
        {
            return max;
        }

    }

}
