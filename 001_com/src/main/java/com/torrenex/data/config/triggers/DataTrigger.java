package com.torrenex.data.config.triggers;

/**
 * A trigger that counts events within an interval.
 */
public abstract class DataTrigger extends Trigger {
    private Interval interval = Interval.MINUTE;

    /**
     * Two triggers share one counter when they are of the same kind and count over the same
     * interval.
     */
    public boolean isIdenticalCounterType(DataTrigger other) {
        return other != null && other.getClass() == getClass() && other.interval == interval;
    }

    public Interval getInterval() {
        return interval;
    }

    public void setInterval(Interval interval) {
        Interval old = this.interval;
        this.interval = interval;
        fireBeanChanged(old, interval);
    }
}
