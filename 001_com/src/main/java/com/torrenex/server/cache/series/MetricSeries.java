package com.torrenex.server.cache.series;

import com.torrenex.data.base.Interval;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.telemetry.Granularity;
import com.torrenex.server.telemetry.SampleRate;

public class MetricSeries
{
    public static final Interval sampleInterval = Interval.MINUTE;
    public static final Interval bucketInterval = Interval.HALF_AN_HOUR;

    private final Granularity granularity;

    private SumRingBuffer rollingSum;

    /**
     * Per-minute values of the last hour
     */
    private Series hourSeries;

    /**
     * Half-hour buckets of the last day
     */
    private BucketSeries daySeries;

    private long pendingSum;
    private int pendingCount;
    private long lastTime;
    private boolean flag;

    /**
     * Sparkline-only mode creates just the hour and day series, telemetry-only mode just the rolling sum, and
     * both modes create all of them.
     */
    public MetricSeries(Granularity granularity, Mode mode)
    {
        this.granularity = granularity;
        if (mode != Mode.SPARKLINE_ONLY)
        {
            // Rolling sum with one slot per granularity slot.
            this.rollingSum = new SumRingBuffer(granularity.getSlotCount());
        }
        if (mode != Mode.TELEMETRY_ONLY)
        {
            if (granularity == SampleRate.VARIABLE_INTERVAL)
            {
                // Variable-interval data has no fixed time grid, so each sample becomes its own
                // hour slot instead of being bucketed.
                this.hourSeries = new AverageSeries((int) (Interval.HOUR.getMillis() / sampleInterval.getMillis()), sampleInterval);
            }
            else
            {
                this.hourSeries = new BucketSeries((int) (Interval.HOUR.getMillis() / sampleInterval.getMillis()), sampleInterval);
            }
            this.daySeries = new BucketSeries((int) (Interval.DAY.getMillis() / bucketInterval.getMillis()), bucketInterval);
        }
    }

    public SumRingBuffer getRollingSum()
    {
        return rollingSum;
    }

    public void accumulate(long value, boolean flag)
    {
        // Only the flag of the last call is kept; it decides between average and sum on flush.
        this.flag = flag;
        if (rollingSum != null)
        {
            rollingSum.accumulate(value);
        }

        // Pending totals are only used without a rolling sum; missing-value markers are skipped, as
        // the rolling sum skips them.
        if (value > Long.MIN_VALUE)
        {
            pendingSum += value;
            pendingCount++;
        }
    }

    public long flush(long dt)
    {
        long v;
        if (rollingSum != null)
        {
            long sliceLength = granularity.getStepMillis();
            // For variable intervals the slice is the measured gap; dt is in nanoseconds, so it is
            // divided by 1000 twice to get milliseconds.
            if (granularity == SampleRate.VARIABLE_INTERVAL && lastTime != 0)
            {
                sliceLength = (dt - lastTime) / 1000 / 1000;
            }
            lastTime = dt;
            // More than 1.8 slots means at least one slot was skipped; e.g. with 60000 ms slots a
            // gap over 108000 ms counts.
            if (sliceLength > 1.8 * granularity.getStepMillis())
            {
                // after a gap of more than one slot, push an empty slot for the gap
                // before the accumulated value
                rollingSum.add(Long.MIN_VALUE);
                addToSeries(dt, Long.MIN_VALUE);
            }
            v = rollingSum.flush(flag);
            addToSeries(dt, v);
        }
        else
        {
            v = SumRingBuffer.compute(flag, pendingSum, pendingCount);
            addToSeries(dt, v);
        }

        pendingSum = 0;
        pendingCount = 0;

        return v;
    }

    public Granularity getGranularity()
    {
        return granularity;
    }

    public long getLastTime()
    {
        return lastTime;
    }

    protected void addToSeries(long dt, long value)
    {
        // a two-minute value fills both minute slots of the hour, as MetricAggregator fills them from the stored data
        for (long t = 0; hourSeries != null && t < granularity.getStepMillis(); t += sampleInterval.getMillis())
            hourSeries.addSample(value, dt);
        if (daySeries != null)
            daySeries.addSample(value, dt);
    }

    public Series.Snapshot getSparkline(SparkLineRange duration, long dt)
    {
        if (duration == SparkLineRange.LAST_HOUR)
        {
            return hourSeries == null ? null : hourSeries.snapshot(dt);
        }
        else
        {
            return daySeries == null ? null : daySeries.snapshot(dt);
        }
    }

    public void addTelemetry(long[] sums, long[] mins, long[] maxs, long[] hourlyValues, long dt)
    {
        if (hourSeries != null)
            hourSeries.addValues(hourlyValues, dt);
        if (daySeries != null)
            daySeries.addBuckets(sums, mins, maxs, dt);
    }

    public static enum Mode
    {
        /**
         * Only the hour and day series, no rolling sum
         */
        SPARKLINE_ONLY,
        /**
         * Only the rolling sum, no hour and day series
         */
        TELEMETRY_ONLY,
        /**
         * Everything's instantiated
         */
        BOTH
    }
}
