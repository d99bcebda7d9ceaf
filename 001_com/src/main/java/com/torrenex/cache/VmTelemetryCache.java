package com.torrenex.cache;

import com.torrenex.telemetry.Granularity;
import com.torrenex.server.cache.series.MetricSeries;
import com.torrenex.heap.service.AgentContext;
import com.torrenex.threshold.Sample;
import com.torrenex.data.config.FrequencyUnit;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryIdentifier;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmDataHolder;
import com.torrenex.data.vmdata.VmFilter;

import java.util.Collection;

/**
 * Captures hit rates and sparklines per VM for fluid dashboard operations
 *
 */
public class VmTelemetryCache extends AbstractTelemetryCache {

    /** Is this entry enabled or not? */
    private boolean enabled = true;

    /** The last nanoTime at which this entry was seen */
    private long lastSeen = System.nanoTime();

    /** Is this entry active in the VM */
    private boolean active = false;

    /** Is this entry paused (toggled) right now? */
    private boolean paused = false;

    /** The label we send to the dashboard */
    private String label = "";

    /** Its index */
    private int index;

    /** The nanoTime before which we should timeout */
    private volatile long timeout = System.nanoTime() - 4320000000000000L;

    /**
     * Create a new telemetry cache for this VM
     *
     * @param store
     * @param parent
     * @param vm
     */
    public VmTelemetryCache(AgentContext store, VmCacheNode parent, VM vm) {
        super(store, parent, vm);
        lastSeen = System.nanoTime();
    }

    /**
     * @param store
     * @param parent
     * @param vm
     * @param now
     */
    public VmTelemetryCache(AgentContext store, VmCacheNode parent, VM vm, long now) {
        super(store, parent, vm);
        lastSeen = now;
    }

    /**
     * Refresh all counts for this VM
     *
     * @param now
     * @param now2
     * @param granularity
     * @return 1 if we're live, 0 otherwise
     */
    public int refresh(long now, long now2, Granularity granularity) {
        // The live flag doubles as the connection count fed into the aggregation, so an inactive
        // or disabled VM adds no connection.
        int d = isLive() ? 1 : 0;
        updateForUnit(d, now, now2, granularity, false);
        return d;
    }

    /**
     *
     * @param timeNanos
     * @return
     */
    public boolean isExpired(long timeNanos) {
        // lastSeen is nanoTime, converted here to millis before comparing; an active entry never
        // expires regardless of age.
        return !active && (timeNanos - lastSeen) / 1000 / 1000 > 90000000L;
    }

    /**
     * Activate this VM
     *
     * @param now
     */
    protected synchronized void activate(long now, boolean paused, boolean enabled, String label, int index) {
        this.label = label;
        this.index = index;
        active = true;
        lastSeen = now;
        this.enabled = enabled;
        this.paused = paused;
    }

    /**
     * Deactivate this entry
     *
     * @param now
     */
    protected synchronized void deactivate(long now) {
        lastSeen = now;
        active = false;
        paused = false;

        // Remove this entry from the parent
        parent.removeVmEntry(this);
    }

    /**
     * Enable or disable this entry
     *
     * @param enabled
     */
    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return true if active and enabled
     */
    public synchronized boolean isLive() {
        return active && enabled;
    }

    /**
     * @return the timeout
     */
    public long getTimeout() {
        return timeout;
    }

    /**
     * @param timeout the timeout to set
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    @Override
    public void recordSample(long now, long now2, Sample triggeredSample) {
        super.recordSample(now, now2, triggeredSample);
        // Threshold samples are recorded both locally and through the parent's recorder; parent
        // must be non-null.
        parent.getRecorder().recordEvent(now, now2, triggeredSample, getVm(), store);
    }

    @Override
    public void addValue(long timeMillis, long timeNanos, TelemetryIdentifier id, long value, boolean notifyParent, boolean timeLine, MetricSeries.Mode mode) {
        super.addValue(timeMillis, timeNanos, id, value, notifyParent, timeLine, mode);

        // Check for thresholds related to this data point
        checkThresholds(timeMillis, timeNanos, value, id);
    }

    /**
     * Extract the current value for the given group, for this VM
     *
     * @param group
     * @param listener
     */
    public void forEachValue(TelemetryIdentifier group, ExpiryListener listener) {
        boolean isActive;
        synchronized (this) {
            isActive = active;
        }

        // Only handle the entry if we're active
        if (isActive) {
            // Connections are counted per active VM rather than read from a series, so every
            // active VM reports 1.
            if (group.getMainId().equals(Telemetry.CONNECTIONS.getMainId())) {
                // Each active VM counts as one connection
                listener.expire(vm, 1);
            } else {
                // Get the value from the metrics
                boolean hasValue = false;
                long sum = 0;
                synchronized (metrics) {
                    MetricSeries d = metrics.get(group);
                    if (d != null) {
                        // Assumes any series stored under this group has a rolling sum; the latest
                        // single sample is reported.
                        sum = d.getRollingSum().averageLast(1);
                        hasValue = true;
                    }
                }

                if (hasValue) {
                    listener.expire(vm, sum);
                }
            }
        }
    }

    @Override
    public boolean sendSparkLines(SparkLineWriter writer, Granularity granularity) {
        boolean isActive;
        synchronized (this) {
            isActive = active;
        }

        // Send data only for active VMs
        if (isActive) {
            return super.sendSparkLines(writer, granularity);
        }
        return false;
    }

    @Override
    public VmDataHolder fetchData(VmFilter vmFilter, SparkLineRange sparkLineRange, Collection<TelemetryType> sparkLines, final long now, final long now2, FrequencyUnit unit) {
        VmDataHolder data = null;

        // Synchronized with code doing refreshes/activation
        synchronized (this) {
            // Elapsed time since last seen, in millis, taken from the nanoTime difference.
            long elapsedMillis = (now - lastSeen) / 1000 / 1000;

            // Inactive VMs are dropped when only connected ones are wanted, or when last seen
            // before the start of the sparkline range.
            if (!active && (vmFilter == VmFilter.CONNECTED || elapsedMillis > sparkLineRange.getRangeInterval().getMillis())) {
                // If we're not active and one of:
                // - we only want connected nodes
                // - we find old stuff from before the spark line range
                data = null;
            } else {
                // We're either active or just recently finished; enabled holds the connection's
                // licence flag (see VmCacheNode.resolveEntry)
                data = new VmDataHolder(vm, active, enabled, paused, now2 - elapsedMillis, sparkLineRange, unit, label, index);
            }
        }

        // Data found?
        if (data != null) {
            // Populate the data
            fillSparkLines(sparkLineRange, sparkLines, now, data, unit);
        }

        return data;
    }

    /**
     * @return the lastSeen
     */
    public long getLastSeen() {
        return lastSeen;
    }

    /**
     * @param lastSeen the lastSeen to set
     */
    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return the index
     */
    public int getIndex() {
        return index;
    }
}
