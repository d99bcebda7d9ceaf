/*
 * Fixed-size ring of longs. add overwrites the oldest slot at head and advances head, and reads
 * are relative to head, so get(0) is the oldest entry and get(size() - 1) the newest.
 */
package com.torrenex.server.cache.series;

import com.torrenex.agent.support.longs.AbstractLongList;

import java.util.Arrays;

public class RingBuffer extends AbstractLongList
{
    private long[] values;
    private int head;

    public RingBuffer(int size, long initial)
    {
        this.head = 0;
        this.values = createArray(size, initial);
    }

    protected static long[] createArray(int size, long initial)
    {
        long[] values = new long[size];
        // New long arrays are already zero, so the fill is only needed for other initial values.
        if (initial != 0)
        {
            Arrays.fill(values, initial);
        }
        return values;
    }

    protected int getHead()
    {
        return head;
    }

    @Override
    public boolean add(long v)
    {
        values[head] = v;
        head = index(1);
        return true;
    }

    protected int index(int position)
    {
        // Positions must lie strictly between -size and size, otherwise IndexOutOfBoundsException.
        if (position >= values.length || position <= -values.length)
        {
            throw new IndexOutOfBoundsException();
        }
        return (head + position) % values.length;
    }

    @Override
    public int size()
    {
        return values.length;
    }

    @Override
    public long get(int position)
    {
        return values[index(position)];
    }

    public long minAt(int position)
    {
        return get(position);
    }

    public long maxAt(int position)
    {
        return get(position);
    }

    @Override
    public long set(int position, long value)
    {
        // Entries change only through add.
        throw new UnsupportedOperationException();
    }

}
