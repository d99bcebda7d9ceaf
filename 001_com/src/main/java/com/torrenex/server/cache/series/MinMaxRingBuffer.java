/*
 * A ring buffer that keeps a min and a max beside each value, in parallel arrays indexed like the
 * values.
 */
package com.torrenex.server.cache.series;

public class MinMaxRingBuffer extends RingBuffer
{
    private long[] mins;
    private long[] maxs;

    public MinMaxRingBuffer(int size, long initial)
    {
        super(size, initial);
        mins = createArray(size, Long.MAX_VALUE);
        maxs = createArray(size, Long.MIN_VALUE);
    }

    @Override
    public boolean add(long v)
    {
        // A plain value gets sentinel min and max, which snapshot ignores.
        return add(v, Long.MAX_VALUE, Long.MIN_VALUE);
    }

    public boolean add(long average, long min, long max)
    {
        // Written at head before super.add advances it, so all three land in the same slot.
        mins[getHead()] = min;
        maxs[getHead()] = max;
        return super.add(average);
    }

    @Override
    public long minAt(int position)
    {
        return mins[index(position)];
    }

    @Override
    public long maxAt(int position)
    {
        return maxs[index(position)];
    }
}
