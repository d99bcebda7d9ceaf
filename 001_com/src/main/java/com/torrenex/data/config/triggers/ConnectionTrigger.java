package com.torrenex.data.config.triggers;

import com.torrenex.agent.config.base.BeanConstructor;

/**
 * Fires when the number of connected VMs falls below its count for the minimum time.
 */
public class ConnectionTrigger extends Trigger {

    public enum StartMode {
        IMMEDIATELY("Immediately"),
        AFTER_FIRST_CONNECTION("After the count has been reached once");

        private final String caption;

        StartMode(String caption) {
            this.caption = caption;
        }

        @Override
        public String toString() {
            return caption;
        }
    }

    private StartMode startMode = StartMode.IMMEDIATELY;
    private int minimumTime = 1;
    private TimeUnit minimumTimeUnit = TimeUnit.MINUTES;

    @BeanConstructor
    public ConnectionTrigger() {
    }

    @Override
    public TriggerType getTriggerType() {
        return TriggerType.CONNECTION;
    }

    @Override
    public String getDescription() {
        return "Fewer than " + getCount() + " connected VMs for " + minimumTime + " " + minimumTimeUnit.getName(minimumTime);
    }

    public boolean isIdenticalCounterType(ConnectionTrigger other) {
        return other != null && other.getCount() == getCount() && other.minimumTime == minimumTime
                && other.minimumTimeUnit == minimumTimeUnit && other.startMode == startMode;
    }

    public StartMode getStartMode() {
        return startMode;
    }

    public void setStartMode(StartMode startMode) {
        StartMode old = this.startMode;
        this.startMode = startMode;
        fireBeanChanged(old, startMode);
    }

    public int getMinimumTime() {
        return minimumTime;
    }

    public void setMinimumTime(int minimumTime) {
        int old = this.minimumTime;
        this.minimumTime = minimumTime;
        fireBeanChanged(old, minimumTime);
    }

    public TimeUnit getMinimumTimeUnit() {
        return minimumTimeUnit;
    }

    public void setMinimumTimeUnit(TimeUnit minimumTimeUnit) {
        TimeUnit old = this.minimumTimeUnit;
        this.minimumTimeUnit = minimumTimeUnit;
        fireBeanChanged(old, minimumTimeUnit);
    }
}
