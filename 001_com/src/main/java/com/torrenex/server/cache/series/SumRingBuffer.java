/*
 * Ring of per-slot results: values are accumulated, then flush stores their sum or average as one
 * slot, and filled counts flushes up to the ring size.
 */
package com.torrenex.server.cache.series;

import com.torrenex.agent.base.util.AgentFlags;

public class SumRingBuffer extends RingBuffer
{
    private long sum;
    private int count;
    private int filled;

    public SumRingBuffer(int size)
    {
        super(size, Long.MIN_VALUE);
    }

    /**
     * Averages the non-missing values of the newest n slots; e.g. 10, missing, 20 give 15, and all
     * missing gives Long.MIN_VALUE.
     */
    public long averageLast(int n)
    {
        long sum = 0;
        int count = 0;
        for (int i = size() - n; i < size(); i++)
        {
            long value = get(i);
            if (value > Long.MIN_VALUE)
            {
                sum += value;
                count++;
            }
        }
        if (count == 0)
        {
            return Long.MIN_VALUE;
        }
        return AgentFlags.average(sum, count);
    }

    public void accumulate(long value)
    {
        if (value > Long.MIN_VALUE)
        {
            sum += value;
            count++;
        }
    }

    public int getFilled()
    {
        return filled;
    }

    public long flush(boolean average)
    {
        if (filled < size())
        {
            filled++;
        }
        // Nothing accumulated gives Long.MIN_VALUE; the pending totals reset after the slot is
        // stored.
        long v = compute(average, sum, count);
        add(v);
        sum = 0;
        count = 0;

        return v;
    }

    /**
     * Static so callers that keep their own pending totals get the same rule.
     */
    public static long compute(boolean average, long sum, int count)
    {
        if (count == 0)
        {
            return Long.MIN_VALUE;
        }
        return average ? AgentFlags.average(sum, count) : sum;
    }
}
