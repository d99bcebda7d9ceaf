/*
 * Replays the stored telemetry of the last day into in-memory caches, one cache at a time. The
 * cache is looked up in the given map with the value passed to onSlot. For each cache, the
 * listener collects a StatsBuffer per identifier in a map shared by all callbacks, and
 * IdentifierAccumulator adds per-row sums for the sample-rate selectors. onEnd then summarizes
 * those buffers into the cache's MetricSeries and, for a VmCacheNode, passes transaction and web
 * request minute sums to its dashboard updater. onSlot calls onEnd for the previous cache before
 * clearing the shared map, so the sampler must announce each cache before its identifiers and
 * values.
 */
package com.torrenex.server.cache.refresh;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.telemetry.Granularity;
import com.torrenex.server.telemetry.SampleRate;
import com.torrenex.server.telemetry.TelemetrySampler;
import com.torrenex.server.cache.series.MetricSeries;
import com.torrenex.agent.base.util.AgentFlags;
import com.torrenex.cache.AbstractTelemetryCache;
import com.torrenex.cache.VmCacheNode;
import com.torrenex.cache.VmTelemetryCache;
import com.torrenex.dashboard.aggregation.DashboardUpdater;
import com.torrenex.data.base.Interval;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryIdentifier;
import com.torrenex.util.TimeSlot;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Aggregates the sampled telemetry of the last day into the telemetry caches.
 */
@Singleton
public class MetricAggregator
{
    /**
     * Source of the stored samples; aggregate runs a single sample query through it.
     */
    @Inject
    private TelemetrySampler sampler;

    /**
     * Supplies the selectors that get summed per main id and the selector each created series
     * receives.
     */
    @Inject
    private SampleRate sampleRate;

    /**
     * now is wall-clock milliseconds and systemNow the matching System.nanoTime reading, as
     * MetricsRefresher passes them; series timestamps are mapped onto the nano clock as systemNow
     * minus the age in ms times 1000 * 1000.
     */
    public void aggregate(Map<Long, AbstractTelemetryCache> map, long now, long systemNow)
    {
        Granularity slotSize = Granularity.TWO_MINUTES;
        TimeSlot slot = new TimeSlot(now);
        // end is one step before now floored to the granularity interval; it is the upper edge of
        // the queried day and the point from which StatsBuffer counts its slots backwards.
        final long end = slot.floorTo(slotSize.getInterval()) - slotSize.getStepMillis();

        //statistics for processed slot
        Map<TelemetryIdentifier, StatsBuffer> stats = new HashMap<>();
        //maps main id -> accumulator of its sample rate selector
        final Map<String, IdentifierAccumulator> selectedIds = new HashMap<>();

        // One accumulator per main id; a later selector with the same main id replaces an earlier
        // one in this map.
        for (SampleRate.Selector id : sampleRate.getSelectors())
        {
            selectedIds.put(id.getMainId(), new IdentifierAccumulator(id, end));
        }

        sampler.sample(slotSize, null, end - Interval.DAY.getMillis(), end + 1, new TelemetrySampler.SampleListener()
        {
            // Listener state between callbacks: the identifier list that names the columns of the
            // following rows, the cache being filled (null drops rows), and the newest sample time
            // seen for that cache.
            List<TelemetryIdentifier> identifiers;
            AbstractTelemetryCache current;
            long lastTime;

            @Override
            public void onSlot(long timestamp)
            {
                // The previous cache must be committed before the shared stats are cleared, or its
                // values would be lost or mixed into the next cache; a key missing from the map
                // leaves current null.
                if (current != null)
                {
                    onEnd();
                }
                current = map.get(timestamp);
                stats.clear();
                lastTime = 0;
            }

            @Override
            public void onIdentifiers(List<TelemetryIdentifier> ids)
            {
                // Column i of every later onValues row belongs to ids.get(i).
                identifiers = ids;
            }

            @Override
            public void onValues(long dt, long[] values)
            {
                // A row is dropped when there is no target cache, no identifier list yet, or the
                // column count differs from the identifiers, since values could not be matched to
                // ids.
                if (current == null || identifiers == null || identifiers.size() != values.length)
                {
                    return;
                }

                for (int i = 0; i < values.length; i++)
                {
                    TelemetryIdentifier id = identifiers.get(i);

                    String synId = SampleRate.combineKey(id.getMainId(), id.getSubId());
                    // Each raw value is recorded under a synthetic identifier whose sub id is the
                    // combined main/sub key, always as a plain StatsBuffer.
                    record(stats, end, dt, values[i], new TelemetryIdentifier(id.getMainId(), synId), false);

                    IdentifierAccumulator acc = selectedIds.get(id.getMainId());
                    // The same value is also added to the selector sum of its main id, if a
                    // selector exists for it; addValue checks the match.
                    if (acc != null)
                    {
                        acc.addValue(synId, values[i]);
                    }
                }

                for (IdentifierAccumulator e : selectedIds.values())
                {
                    // Every accumulator writes its sum for this row's time and resets, so selector
                    // sums never span rows; one that matched nothing passes Long.MIN_VALUE, which
                    // record ignores. For a VmCacheNode the buffer becomes SampledStats so minute
                    // sums exist for the dashboard.
                    e.flush(stats, dt, current instanceof VmCacheNode);
                }

                // lastTime stays in wall-clock ms; MetricsRefresher converts the stored last-seen
                // value afterwards.
                lastTime = Math.max(dt, lastTime);
            }

            @Override
            public void onEnd()
            {
                if (current == null)
                {
                    return;
                }

                if (current instanceof VmTelemetryCache)
                {
                    // update the last-seen time from the processed telemetry
                    ((VmTelemetryCache) current).setLastSeen(Math.max(
                        lastTime,
                        ((VmTelemetryCache) current).getLastSeen()));
                }

                // Only identifiers whose combined id has a selector become series; the other stats
                // are summarized nowhere and dropped.
                for (Map.Entry<TelemetryIdentifier, StatsBuffer> e : stats.entrySet())
                {
                    StatsBuffer s = e.getValue().summarize();
                    SampleRate.Selector selector = sampleRate.findSelector(e.getKey().getCombinedId());
                    if (selector != null)
                    {
                        MetricSeries series = current.getOrCreate(e.getKey(), sampleRate.getSelector(e.getKey()));
                        // Timestamp of end minus one more step on the nano clock; e.g. if now -
                        // end is 150000 ms and the step is 120000 ms, dt is systemNow - 30000 *
                        // 1000 * 1000.
                        long dt = systemNow - (now - end - slotSize.getStepMillis()) * 1000 * 1000;
                        series.addTelemetry(s.sums, s.mins, s.maxs, s.hourlyValues, dt);
                    }
                }

                if (current instanceof VmCacheNode)
                {
                    long[] transactionSums = null;
                    // The "t" entries of the transactions and web requests ids carry minute sums
                    // only if they were first created as SampledStats; otherwise null is passed.
                    // Their minute sums were averaged above only when that identifier has a
                    // selector.
                    StatsBuffer x = stats.get(new TelemetryIdentifier(Telemetry.TRANSACTIONS.getMainId(), "t"));
                    if (x instanceof SampledStats)
                    {
                        transactionSums = ((SampledStats) x).minuteSums;
                    }

                    long[] webRequestSums = null;
                    x = stats.get(new TelemetryIdentifier(Telemetry.WEB_REQUESTS.getMainId(), "t"));
                    if (x instanceof SampledStats)
                    {
                        webRequestSums = ((SampledStats) x).minuteSums;
                    }

                    // Unlike the series timestamp above, this one is end itself mapped to the nano
                    // clock.
                    long dt = systemNow - (now - end) * 1000 * 1000;
                    ((VmCacheNode) current).getDashboardUpdater().updateHistory(transactionSums, webRequestSums, dt, end);
                }
            }
        });
    }

    /**
     * Long.MIN_VALUE marks a missing value and is never recorded. The first call for an id decides
     * whether its buffer is SampledStats or plain StatsBuffer, and later calls keep that type
     * whatever summarize says.
     */
    private static void record(Map<TelemetryIdentifier, StatsBuffer> stats, long end, long dt, long value,
            final TelemetryIdentifier id, final boolean summarize)
    {
        if (value > Long.MIN_VALUE)
        {
            stats.computeIfAbsent(id, (tid) -> (summarize ? new SampledStats() : new StatsBuffer()))
                    .add(end, dt, value);
        }
    }

    /**
     * Sums, per row, the values whose synthetic ids match one selector and records the total under
     * the selector's own main and sub id.
     */
    private static class IdentifierAccumulator
    {
        private SampleRate.Selector selector;
        /**
         * The end of the aggregated day, used as the reference point when the sums are recorded.
         */
        private final long windowStart;
        /**
         * Long.MIN_VALUE means nothing matched since the last flush; the first match sets 0 before
         * adding, so values 3 and 4 give 7.
         */
        private long pending = Long.MIN_VALUE;

        private IdentifierAccumulator(SampleRate.Selector selector, long windowStart)
        {
            this.selector = selector;
            this.windowStart = windowStart;
        }

        public void addValue(String synId, long value)
        {
            if (selector.matches(synId) && value > Long.MIN_VALUE)
            {
                if (pending == Long.MIN_VALUE)
                {
                    pending = 0;
                }
                pending += value;
            }
        }

        public void flush(Map<TelemetryIdentifier, StatsBuffer> stats, long dt, boolean summarize)
        {
            record(stats, windowStart, dt, pending, new TelemetryIdentifier(selector.getMainId(),
                    selector.getSubId()), summarize);
            // Reset so the next row starts without a sum.
            pending = Long.MIN_VALUE;
        }
    }

    /**
     * One identifier's day of data: sum, min, max and count per bucket, counted back from end,
     * plus the latest value per sample interval for the last hour. After summarize, sums holds
     * bucket averages.
     */
    private static class StatsBuffer
    {
        long[] sums;
        long[] mins;
        long[] maxs;
        int[] counts;

        long[] hourlyValues;

        private StatsBuffer()
        {
            // One slot per bucketInterval in a day, e.g. 48 for half-hour buckets; mins and maxs
            // start at the opposite extremes so the first value replaces both.
            this.sums = new long[(int) (Interval.DAY.getMillis() / MetricSeries.bucketInterval.getMillis())];
            this.mins = new long[sums.length];
            Arrays.fill(mins, Long.MAX_VALUE);
            this.maxs = new long[sums.length];
            Arrays.fill(maxs, Long.MIN_VALUE);
            this.counts = new int[sums.length];

            // One slot per sampleInterval in an hour, e.g. 60 for minutes; Long.MIN_VALUE means no
            // value.
            hourlyValues = new long[(int) (Interval.HOUR.getMillis() / MetricSeries.sampleInterval.getMillis())];
            Arrays.fill(hourlyValues, Long.MIN_VALUE);
        }

        public void add(long end, long dt, long value)
        {
            // a value at dt == end goes to the last slot
            int slot = sums.length - 1 - (int) ((end - dt) / MetricSeries.bucketInterval.getMillis());
            // With half-hour buckets, a value 45 minutes before end gives 45 / 30 = 1, so it lands
            // in slot length - 2.
            if (slot >= 0 && slot <= sums.length)
            {
                counts[slot]++;
                sums[slot] += value;
                mins[slot] = Math.min(mins[slot], value);
                maxs[slot] = Math.max(maxs[slot], value);
            }
            // With minute samples and 60 slots, a value 45 minutes old gives slot 14, and the
            // value fills slots 14 and 13, so one sample covers two adjacent minutes. Values older
            // than the hour give a slot below 1 and are skipped.
            slot = hourlyValues.length - 1 - (int) ((end - dt) / MetricSeries.sampleInterval.getMillis());
            if (slot > 0 && slot <= hourlyValues.length)
            {
                hourlyValues[slot] = value;
                hourlyValues[slot-1] = value;
            }
        }

        public StatsBuffer summarize()
        {
            for (int i = 0; i < sums.length; i++)
            {
                // Empty buckets become Long.MIN_VALUE. The others are replaced in place by their
                // average, with counts left unchanged, so summarize should run once per buffer.
                if (counts[i] == 0)
                {
                    sums[i] = Long.MIN_VALUE;
                }
                else
                {
                    sums[i] = AgentFlags.average(sums[i], counts[i]);
                }
            }
            return this;
        }
    }

    /**
     * Adds per-step sums for the dashboard, with DashboardUpdater.TWO_MINUTE_SLOTS slots counted
     * back from end in TWO_MINUTES steps.
     */
    private static class SampledStats extends StatsBuffer
    {
        long[] minuteSums;
        int[] minuteCounts;

        private SampledStats()
        {
            minuteSums = new long[DashboardUpdater.TWO_MINUTE_SLOTS];
            minuteCounts = new int[DashboardUpdater.TWO_MINUTE_SLOTS];
        }

        @Override
        public void add(long end, long dt, long value)
        {
            super.add(end, dt, value);

            // A value two steps before end lands at length - 3; anything past the window fails the
            // bound check and only reaches the parent buffers.
            int minuteSlot = (minuteSums.length - 1)
                    - (int) ((end - dt) / Granularity.TWO_MINUTES.getStepMillis());

            if (minuteSlot >= 0 && minuteSlot < minuteSums.length)
            {
                minuteSums[minuteSlot] += value;
                minuteCounts[minuteSlot]++;
            }
        }

        @Override
        public StatsBuffer summarize()
        {
            // Minute sums are averaged the same way before the buckets; the same object is
            // returned.
            for (int i = 0; i < minuteSums.length; i++)
            {
                if (minuteCounts[i] == 0)
                {
                    minuteSums[i] = Long.MIN_VALUE;
                }
                else
                {
                    minuteSums[i] = AgentFlags.average(minuteSums[i], minuteCounts[i]);
                }
            }
            return super.summarize();
        }
    }
}
