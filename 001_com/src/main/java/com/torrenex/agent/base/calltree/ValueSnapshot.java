/*
 * Records a Metric's hit count and time at construction, or copies them from another snapshot;
 * with no setters, both values stay fixed afterwards.
 */
package com.torrenex.agent.base.calltree;

import com.torrenex.agent.base.metrics.Metric;

public class ValueSnapshot
{
    private int count;
    private long timestamp;

    public ValueSnapshot(ValueSnapshot other)
    {
        this.count = other.count;
        this.timestamp = other.timestamp;
    }
    
    public ValueSnapshot(Metric metric)
    {
        this.count = metric.getHitCount();
        this.timestamp = metric.getTime();
    }
    
    public int getCount()
    {
        return count;
    }
    
    public long getTimestamp()
    {
        return timestamp;
    }
}
