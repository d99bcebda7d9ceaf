package com.torrenex.cache;

import com.torrenex.telemetry.Granularity;
import com.torrenex.server.telemetry.SampleRate;
import com.torrenex.server.cache.series.MetricSeries;
import com.torrenex.server.cache.series.Series;
import com.torrenex.server.cache.series.SumRingBuffer;
import com.torrenex.dashboard.aggregation.ThresholdCounter;
import com.torrenex.heap.service.AgentContext;
import com.torrenex.threshold.Sample;
import com.torrenex.threshold.ThresholdState;
import com.torrenex.data.config.FrequencyUnit;
import com.torrenex.data.config.thresholds.Threshold;
import com.torrenex.data.vmdata.SparkLineData;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryIdentifier;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmDataHolder;
import com.torrenex.data.vmdata.VmFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.GuardedBy;

/**
 * This keeps records of sparklines, hit rates - everything, for active or recently active VMs.
 */
public abstract class AbstractTelemetryCache {
    private final static TelemetryIdentifier connectionsId = new TelemetryIdentifier(Telemetry.CONNECTIONS.getMainId(), "");
    protected final VmCacheNode parent;
    protected final AgentContext store;
    protected final VM vm;

    /**
     * Keeps a record of the threshold entries of this VM
     */
    private final ThresholdCounter timeline = new ThresholdCounter();

    /**
     * The holder used to cache data
     */
    protected final Map<TelemetryIdentifier, MetricSeries> metrics = new HashMap<>();

    /**
     * The id under which the identifiers are registered with the spark line writer, or null if not registered.
     */
    protected Integer cachedId;

    /**
     * The identifiers registered with the spark line writer. They are kept in a fixed order so that the values
     * are written in the same sequence every time.
     */
    private List<TelemetryIdentifier> identifiers = new ArrayList<>();

    /**
     * Threshold state per telemetry identifier
     */
    @GuardedBy("idToThresholdHandler")
    private final Map<TelemetryIdentifier, ThresholdState> thresholds = new HashMap<>();

    /**
     * Fetch all cached data
     */
    public abstract VmDataHolder fetchData(VmFilter vmFilter, SparkLineRange sparkLineRange,
                                           Collection<TelemetryType> sparkLines, final long now, final long now2, FrequencyUnit unit);

    public AbstractTelemetryCache(AgentContext store, VmCacheNode parent, VM vm) {
        this.store = store;
        this.parent = parent;
        this.vm = vm;
    }

    public VM getVm() {
        return vm;
    }

    public AgentContext getStore() {
        return store;
    }

    /**
     * Aggregate the metrics of the given granularity for this VM and optionally check their thresholds
     *
     * @param numberOfVms
     * @param now
     */
    protected void updateForUnit(int numberOfVms, long now, long now2, Granularity granularity, boolean checkThresholds) {
        synchronized (metrics) {
            // The connections series is filled before the loop below, so it is aggregated in this
            // same pass; it is only fed when at least one VM is counted, so a zero count adds
            // nothing.
            if (numberOfVms > 0 && granularity == Granularity.forMainId(connectionsId.getMainId())) {
                // Put this value in first
                getOrCreate(connectionsId, MetricSeries.Mode.BOTH).accumulate(numberOfVms, false);
            }

            // Aggregate all metric data from the given granularity
            for (java.util.Map.Entry<TelemetryIdentifier, MetricSeries> entry : metrics.entrySet()) {
                if (Granularity.forMainId(entry.getKey().getMainId()) == granularity) {
                    long avg = entry.getValue().flush(now);

                    if (checkThresholds) {
                        // Check the thresholds
                        checkThresholds(now, now2, avg, entry.getKey());
                    }
                }
            }
        }
    }

    protected void recordSample(long now, long now2, Sample sample) {
        store.getThresholdLog().recordViolation(vm, now, sample.getIdentifier());
        timeline.record(now2, sample.getIdentifier());
    }

    public ThresholdCounter getTimeline() {
        return timeline;
    }

    /**
     * Reset everything so we have nothing old laying around.
     */
    protected void reset() {
        synchronized (metrics) {
            metrics.clear();
            cachedId = null;
            identifiers.clear();
        }
    }

    /**
     * We have received a new set of thresholds, validate and rebuild
     *
     * @param newThresholds
     */
    public void setThresholds(List<Threshold> newThresholds) {
        // First map all enabled thresholds
        Map<TelemetryIdentifier, ThresholdState> newMap = new HashMap<>();
        for (Threshold t : newThresholds) {
            // Disabled thresholds and those with no identifier, main id or sub id are skipped and
            // never evaluated.
            if (t.isEnabled() && t.getTelemetryIdentifier() != null
                && t.getTelemetryIdentifier().getMainId() != null && t.getTelemetryIdentifier().getSubId() != null) {

                // Time of the last recorded event of this threshold, converted to nanoTime
                long disabledTime = store.getThresholdLog().getMaxViolationTime(new ThresholdIdentifier(t.getTelemetryIdentifier(), t.getCustomName().getUsedValue()), getVm());
                // Converting the Long.MIN_VALUE sentinel would overflow, so it is kept as is.
                if (disabledTime > Long.MIN_VALUE) {
                    // Converts a wall-clock millisecond time into the nanoTime scale: age in
                    // millis = currentTimeMillis - disabledTime, scaled by 1,000,000 and
                    // subtracted from nanoTime. An event 2,000 ms old becomes nanoTime -
                    // 2,000,000,000. Long.MIN_VALUE means no event and is passed on unchanged.
                    disabledTime = System.nanoTime() - (System.currentTimeMillis() - disabledTime) * 1000 * 1000;
                }

                // Find current runtime
                ThresholdState runtime = newMap.get(t.getTelemetryIdentifier());
                // Several thresholds can share one identifier; the first creates the state and
                // later ones are added to it.
                if (runtime == null) {
                    // Find the telemetry type of this identifier
                    TelemetryType type = store.getTelemetryTypes().getType(t.getTelemetryIdentifier());

                    runtime = new ThresholdState(t, type, disabledTime);
                    newMap.put(t.getTelemetryIdentifier(), runtime);
                } else {
                    // Add a threshold to this runtime
                    runtime.addThreshold(t, disabledTime);
                }
            }
        }

        // The new map is built without the lock and swapped in at once, so readers never see a
        // half-built set.
        synchronized (thresholds) {
            thresholds.clear();
            thresholds.putAll(newMap);
        }
    }

    /**
     * We have received a new sampled value for this VM
     *
     * @param timeMillis
     * @param timeNanos
     * @param id
     * @param value
     * @param notifyParent
     * @param timeLine
     * @param mode
     */
    public void addValue(long timeMillis, long timeNanos, TelemetryIdentifier id, long value, boolean notifyParent, boolean timeLine, MetricSeries.Mode mode) {
        // Make sure we have the metric for this value before calculating thresholds
        synchronized (metrics) {
            // Get the specified metric
            MetricSeries m = getOrCreate(id, mode);

            // Add the value
            m.accumulate(value, timeLine);
        }

        if (notifyParent && parent != null) {
            // Pass the value on to the parent cache
            parent.addValue(timeMillis, timeNanos, id, value, true, timeLine, mode);
        }
    }

    /**
     * Check for threshold criterias for this value
     *
     * @param timeMillis
     * @param timeNanos
     * @param value
     * @param id
     */
    protected void checkThresholds(long timeMillis, long timeNanos, long value, TelemetryIdentifier id) {
        ThresholdState runtime;

        // Only the lookup is locked; evaluation runs outside the lock on the state taken here.
        synchronized (thresholds) {
            runtime = thresholds.get(id);
        }

        if (runtime != null) {
            // Evaluate the thresholds for the given value
            List<Sample> s = runtime.evaluate(timeMillis, value);

            if (s != null) {
                // Record these entries
                for (Sample t : s) {
                    // The arguments are passed in swapped order, so recordSample receives the
                    // nanos value as now and the millis value as now2.
                    recordSample(timeNanos, timeMillis, t);
                }
            }
        }
    }

    public MetricSeries getOrCreate(TelemetryIdentifier id, MetricSeries.Mode mode) {
        // Get the specified metric
        MetricSeries m = metrics.get(id);

        if (m == null) {
            // Get the granularity of this identifier
            Granularity g = Granularity.forMainId(id.getMainId());

            m = new MetricSeries(g, mode);
            metrics.put(id, m);

            // When adding a new thingy, invalidate the cached registration id
            if (mode != MetricSeries.Mode.SPARKLINE_ONLY) {
                this.cachedId = null;
            }
        }

        return m;
    }

    /**
     * @param writer
     * @return true if the values were written
     */
    public boolean sendSparkLines(SparkLineWriter writer, Granularity granularity) {
        synchronized (metrics) {
            // Are we registered?
            if (cachedId == null) {
                // Collect all identifiers that have a rolling sum
                identifiers = new ArrayList<>();
                for (Map.Entry<TelemetryIdentifier, MetricSeries> e : metrics.entrySet()) {
                    if (e.getValue().getRollingSum() != null) {
                        identifiers.add(e.getKey());
                    }
                }

                // Sort them so that the values are always written in the same sequence
                Collections.sort(identifiers);
                cachedId = writer.register(identifiers);
            }

            // Did it work?
            if (cachedId != null) {
                long[] s = new long[identifiers.size()];
                int i = 0;
                for (TelemetryIdentifier id : identifiers) {
                    MetricSeries series = metrics.get(id);
                    // An identifier registered earlier may no longer have a series after a reset;
                    // Long.MIN_VALUE marks such a slot.
                    if (series == null) {
                        // Not yet initialized?
                        s[i++] = Long.MIN_VALUE;
                    } else {
                        // How many samples should we aggregate?
                        int samples = (int) (granularity.getStepMillis() / Granularity.forMainId(id.getMainId()).getStepMillis());
                        s[i++] = series.getRollingSum().averageLast(samples);
                    }
                }

                // Write the current activity
                writer.write(cachedId, vm, s);

                return true;
            }

            return false;
        }
    }

    /**
     * @param spanId
     * @param streamSparkLines
     * @param length
     * @param dataPointsToStreamToAgentC
     * @return true if any new data was collected
     */
    public boolean collectValues(String spanId, Map<String, long[]> streamSparkLines, final int length, int dataPointsToStreamToAgentC) {
        long now = System.nanoTime();
        boolean streamedAnyNewData = false;

        synchronized (metrics) {
            for (Map.Entry<TelemetryIdentifier, MetricSeries> e : metrics.entrySet()) {
                MetricSeries d = e.getValue();

                // Do we have the same main id as requested?
                if (e.getKey().getMainId().equals(spanId) && d.getRollingSum() != null) {
                    // Create the new array
                    long[] array = new long[length];
                    // Slots with no sample stay Long.MIN_VALUE so readers can tell missing data
                    // from zero.
                    Arrays.fill(array, Long.MIN_VALUE);

                    // Fill with new values
                    SumRingBuffer sample = d.getRollingSum();

                    // How many data points can we get, avoid stream delayed values
                    int realLength = length;

                    // If we have a rolling statistics, discard any samples that has been delayed
                    if (d.getGranularity() == SampleRate.ROLLING) {
                        // Whole sample periods elapsed since the last update: nanos are divided by
                        // 1,000,000 for millis, then by the period. A 3,500 ms gap with a 1,000 ms
                        // period gives 3.
                        int delayedSamples = (int) ((now - d.getLastTime()) / 1000 / 1000 / d.getGranularity().getStepMillis());

                        // Compensate for delayed values
                        if (delayedSamples > 1) {
                            // One period of lag is normal; each extra one shortens the output by
                            // one so late slots are not filled with stale data. With 3 delayed
                            // samples, realLength drops by 2.
                            realLength -= delayedSamples - 1;
                        }
                    }

                    // Is there new data?
                    if (sample.getFilled() > dataPointsToStreamToAgentC) {
                        streamedAnyNewData = true;
                    }

                    // Positions run from the oldest slot (0) to the newest (size()-1): the array
                    // ends with the slot dataPointsToStreamToAgentC steps back from the newest;
                    // negative positions mean the buffer is shorter than the view and those slots
                    // stay Long.MIN_VALUE.
                    for (int i = 0, j = sample.size() - dataPointsToStreamToAgentC - realLength; i < realLength; i++, j++) {
                        if (j < 0) {
                            continue;
                        }

                        // Store the sum value
                        array[i] = sample.get(j);
                    }

                    // Put in result map
                    streamSparkLines.put(e.getKey().getSubId(), array);
                }
            }
        }

        return streamedAnyNewData;
    }

    /**
     * @return the parent
     */
    public VmCacheNode getParent() {
        return parent;
    }

    /**
     * @param sparkLineRange
     * @param sparkLines
     * @param now2
     * @param data
     * @param unit
     */
    protected void fillSparkLines(SparkLineRange sparkLineRange, Collection<TelemetryType> sparkLines, long now2, VmDataHolder data, FrequencyUnit unit) {
        synchronized (metrics) {
            for (TelemetryType id : sparkLines) {
                MetricSeries w = metrics.get(id.getTelemetryIdentifier());

                SparkLineData d;
                if (w != null) {
                    Series.Snapshot spark = w.getSparkline(sparkLineRange, now2);

                    d = new SparkLineData(id, unit, sparkLineRange, spark.getValues(), spark.getMin(), spark.getMax());
                } else {
                    // When no data available, provide empty array
                    d = new SparkLineData(id, unit, sparkLineRange);
                }

                // Add the data
                data.addSparkLineData(id, d);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AbstractTelemetryCache other = (AbstractTelemetryCache) obj;
        // Identity is the VM alone, matching hashCode, so two caches of the same class for one VM
        // are equal whatever their data.
        if (!vm.equals(other.vm)) {
            return false;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return vm.hashCode();
    }

    /**
     * Receives the current value of a metric for a VM
     */
    public interface ExpiryListener {
        /**
         * @param vm
         * @param sum
         */
        void expire(VM vm, long sum);
    }

    /**
     * Receives spark line values for a registered set of identifiers
     */
    public interface SparkLineWriter {
        /**
         * @param groups
         * @return the registration id, or null
         */
        Integer register(List<TelemetryIdentifier> groups);

        /**
         * @param regId
         * @param vm
         * @param data
         */
        void write(Integer regId, VM vm, long[] data);
    }
}
