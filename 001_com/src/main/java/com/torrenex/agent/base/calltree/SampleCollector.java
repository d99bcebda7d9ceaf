package com.torrenex.agent.base.calltree;

import com.torrenex.agent.base.event.BaseProbeEvent;

/**
 * Collects samples.
 */
public abstract class SampleCollector
    implements Iterable<BaseProbeEvent>
{
    /**
     * Kept apart from size(): subclasses may hold fewer samples than the total they report.
     */
    protected long total;

    /**
     * Collect a single sample.
     * @param sample the sample
     */
    public abstract void collect(BaseProbeEvent sample);
    
    /**
     * Get the number of samples.
     * @return the number of samples
     */
    public abstract int size();
    
    /**
     * Set a limit for samples that should be held. Ignored by default.
     * @param limit the limit
     */
    public void setLimit(int limit)
    {
    }
    
    /**
     * Check if this sample store has entries.
     * @return true if the store contains no samples
     */
    public boolean isEmpty()
    {
        return size() == 0;
    }

    /**
     * Get the total of samples.
     * @return the total of samples
     */
    public long getTotal()
    {
        return total;
    }

    /**
     * Set the total of samples.
     * @param total the total of samples
     */
    public void setTotal(long total)
    {
        this.total = total;
    }

    public abstract SampleCollector copy();
}
