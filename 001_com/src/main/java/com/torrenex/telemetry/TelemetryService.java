/*
 * Records telemetry values from agent sessions, queues change queries that roll stored values up
 * into coarser granularities, and answers range queries per VM. recordSnapshot sets the slot and
 * time that sendTelemetry stamps on each value, so sendTelemetry needs a snapshot recorded first;
 * recordSnapshot covers the granularities finer than SampleRate.DEFAULT and recordSlot the rest.
 * query floors the time to the chosen granularity and reads from the in-memory caches when that
 * granularity is the main id's own, from the data loader otherwise.
 */
package com.torrenex.telemetry;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.cache.AbstractTelemetryCache;
import com.torrenex.data.vmdata.TelemetryIdentifier;
import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.data.vmdata.VM;
import com.torrenex.diagnostics.AgentSession;
import com.torrenex.heap.service.AgentContext;
import com.torrenex.license.LicenseManager;
import com.torrenex.server.DatabaseAccess;
import com.torrenex.server.telemetry.SampleRate;
import com.torrenex.threshold.ThresholdViolations;
import com.torrenex.util.TimeSlot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Manages telemetry data.
 * */
@Singleton
public class TelemetryService extends DatabaseAccess {
    
    /**
     * Supplies the per-VM telemetry caches that recordSnapshot refreshes and queryCached reads.
     */
    @Inject
    private AgentContext dataStore;
    
    @Inject
    private SampleRate keyFormatter;
    
    @Inject
    private DataLoader dataLoader;

    @Inject
    private ThresholdViolations dispatcher;
    
    /**
     * Only consulted for development mode in query.
     */
    @Inject
    private LicenseManager settings;

    /**
     * Written by recordSnapshot and read by sendTelemetry; the previous slot is what the next
     * recordSnapshot measures boundary crossings against.
     */
    private volatile TimeSlot lastSnapshot;
    private volatile long lastTime;
    
    /**
     * Stamps the value with the time and slot of the last snapshot, not the current clock.
     */
    public void sendTelemetry(AgentSession session, String mainId, String subId, boolean cumulative, long value) {
        TelemetryIdentifier telemetryIdentifier = new TelemetryIdentifier(mainId, subId);
        session.getSource().addValue(lastTime, lastSnapshot.getMillis(), telemetryIdentifier, value, true, cumulative, keyFormatter.getSelector(telemetryIdentifier));
    }
    
    /**
     * The first call only stores the slot and timestamp. Later calls queue one change query per
     * granularity finer than SampleRate.DEFAULT whose interval boundary was crossed since the
     * previous slot; the coarser ones are stored by recordSlot.
     */
    public void recordSnapshot(TimeSlot slot, long timestamp, Granularity baseGranularity) {
        if (lastSnapshot != null) {
            dataStore.getCaches().refresh(timestamp, slot.getMillis(), baseGranularity);
            List queries = new ArrayList<>();
            Granularity[] granularities = Granularity.values();
            for (int i = 0; i < SampleRate.DEFAULT.ordinal(); i++) {
                Granularity granularity = granularities[i];
                // A boundary counts as crossed when the new and previous slots floor to different
                // starts, e.g. with a 60000 ms interval, slots at 119000 and 121000 floor to 60000
                // and 120000, so a query for 120000 is queued.
                long transitionTime = slot.floorTo(granularity.getInterval());
                if (transitionTime != lastSnapshot.floorTo(granularity.getInterval())) {
                    // The finest granularity has nothing finer to build from, so it uses changeAt;
                    // every other one is built from the granularity just before it.
                    if (i == 0) {
                        queries.add(dataLoader.changeAt(transitionTime));
                    } else {
                        Granularity parentGranularity = granularities[i - 1];
                        queries.add(dataLoader.changeBetween(granularity, parentGranularity, transitionTime));
                    }
                }
            }
            // When no boundary was crossed nothing is sent to the database.
            if (queries.size() > 0) {
                executeAllAsync(DatabaseAccess.ConnectionKind.DATA, queries);
            }
        }
        lastSnapshot = slot;
        lastTime = timestamp;
    }
    
    /**
     * Queues one change query per granularity from SampleRate.DEFAULT on whose step ends at the
     * time. The root calls it when it has refreshed the transaction telemetries with the two-minute
     * slot that ends there, so each row holds the slot its time names for every telemetry.
     */
    public void recordSlot(long time) {
        List queries = new ArrayList<>();
        Granularity[] granularities = Granularity.values();
        // granularities[i - 1] is read, so SampleRate.DEFAULT's ordinal has to be at least 1.
        for (int i = SampleRate.DEFAULT.ordinal(); i < granularities.length; i++) {
            // Only granularities whose interval the time falls exactly on are queued, e.g. with a
            // 3600000 ms interval the time 7200000 qualifies and 7260000 does not.
            if (TimeSlot.floor(time, granularities[i].getInterval()) == time) {
                queries.add(dataLoader.changeBetween(granularities[i], granularities[i - 1], time));
            }
        }
        executeAllAsync(DatabaseAccess.ConnectionKind.DATA, queries);
    }

    public PlainTelemetryData query(VM vm, String mainId, TelemetryInterval telemetryInterval, long time) {
        Granularity granularity = Granularity.forInterval(telemetryInterval, mainId);
        if (granularity != null) {
            // Aligns the requested time to the start of the granularity's interval; with no
            // matching granularity the time is used as given.
            time = TimeSlot.floor(time, granularity.getInterval());
        }
        PlainTelemetryData telemetryData;
        boolean developmentMode = settings.isDevelopmentMode();
        // In development mode the three- and thirty-day ranges get an empty result flagged as no
        // data and stale, without touching the cache or the loader.
        if (developmentMode && (telemetryInterval == TelemetryInterval.THREE_DAYS || telemetryInterval == TelemetryInterval.THIRTY_DAYS)) {
            telemetryData = new PlainTelemetryData();
            telemetryData.setNoData(true);
            telemetryData.setStale(true);
        } else if (granularity == Granularity.forMainId(mainId)) {
            telemetryData = queryCached(vm, mainId, telemetryInterval, granularity, time);
        } else {
            telemetryData = queryFromLoader(vm, mainId, telemetryInterval, granularity, time);
        }
        // An empty array replaces null so the caller always gets time stamps; the one-day blanking
        // below only runs when there were time stamps.
        if (telemetryData.getTimeStamps() == null) {
            telemetryData.setTimeStamps(new long[0]);
        } else if (developmentMode) {
            // Each point older than one day is set to Long.MIN_VALUE in every array, and the whole
            // result is marked stale.
            long thresholdTimeStamp = System.currentTimeMillis() - LicenseManager.ONE_DAY_MILLIS;
            for (int i = 0; i < telemetryData.getTimeStamps().length; i++) {
                if (telemetryData.getTimeStamps()[i] < thresholdTimeStamp) {
                    telemetryData.setStale(true);
                    for (long[] data : telemetryData.getSubIdToData().values()) {
                        data[i] = Long.MIN_VALUE;
                    }
                }
            }
        }
        if (granularity != null) {
            telemetryData.setAggregation(granularity.getInterval());
        }
        return telemetryData;
    }

    /**
     * The result is no data when the requested time falls outside the cache's slot range, when the
     * VM has no cache, or when collectValues fails.
     */
    private @NotNull PlainTelemetryData queryCached(VM vm, String mainId, TelemetryInterval telemetryInterval, @NotNull Granularity granularity, long time) {
        PlainTelemetryData telemetryData = new PlainTelemetryData();
        long now = TimeSlot.floor(System.currentTimeMillis(), granularity.getInterval());
        // Steps between now and the requested time, e.g. with a 60000 ms step, now 600000 and time
        // 480000 give index 2; a time in the future gives a negative index.
        int index = (int) ((now - time) / granularity.getStepMillis());
        if (index >= 0 && index < granularity.getSlotCount()) {
            AbstractTelemetryCache cache = dataStore.getCaches().getNode(vm);
            if (cache == null) {
                telemetryData.setNoData(true);
            } else {
                int count = granularity.countFor(telemetryInterval);
                boolean success = cache.collectValues(mainId, telemetryData.getSubIdToData(), count, index);
                telemetryData.setNoData(!success);
                if (success) {
                    long[] timeStamps = new long[count];
                    // Counts back index steps from now and then the whole interval extent; each
                    // stamp sits in the middle of its step, so with a step of 60000 and a
                    // beginning of 0 they are 30000, 90000 and so on.
                    long beginning = now - index * granularity.getStepMillis() - telemetryInterval.getTimeExtent();
                    Arrays.setAll(timeStamps, i -> beginning + i * granularity.getStepMillis() + granularity.getStepMillis() / 2L);
                    telemetryData.setTimeStamps(timeStamps);
                }
            }
        } else {
            telemetryData.setNoData(true);
        }
        return telemetryData;
    }

    /**
     * Loads the window from time minus the interval extent up to time; if nothing for the main id
     * arrived, hasData at the window start decides between no data and an empty result, and an
     * empty result still gets time stamps.
     */
    private PlainTelemetryData queryFromLoader(VM vm, String mainId, TelemetryInterval telemetryInterval, Granularity granularity, long time) {
        PlainTelemetryData telemetryData = new PlainTelemetryData();
        long timeExtent = telemetryInterval.getTimeExtent();
        dataLoader.load(granularity, vm, time - timeExtent, time, new ValueCollector(mainId, granularity, telemetryInterval, time - timeExtent, telemetryData.getSubIdToData()));
        if (telemetryData.getSubIdToData().isEmpty()) {
            if (!dataLoader.hasData(granularity, vm, time - timeExtent)) {
                telemetryData.setNoData(true);
            }
        }
        if (!telemetryData.getNoData()) {
            long[] timeStamps = new long[granularity.countFor(telemetryInterval)];
            Arrays.setAll(timeStamps, i -> time - timeExtent + i * granularity.getStepMillis() + granularity.getStepMillis() / 2L);
            telemetryData.setTimeStamps(timeStamps);
        }
        return telemetryData;
    }

    /**
     * Collects loader rows for one main id into arrays sized for the interval, keyed by the
     * combined main and sub id.
     */
    private static class ValueCollector implements DataLoader.Listener {
        
        /**
         * Column layout for the rows that follow, set by onIdentifiers.
         */
        List<TelemetryIdentifier> identifiers;
        String mainId;
        Granularity resolution;
        private final TelemetryInterval interval;
        long startTime;
        Map<String, long[]> dataBySubId;
        
        private ValueCollector(String mainId, Granularity resolution, TelemetryInterval interval, long startTime, Map<String, long[]> dataBySubId) {
            this.mainId = mainId;
            this.resolution = resolution;
            this.interval = interval;
            this.startTime = startTime;
            this.dataBySubId = dataBySubId;
        }
        
        @Override
        public void onStart(long interval) {
        }

        @Override
        public void onIdentifiers(List<TelemetryIdentifier> identifiers) {
            this.identifiers = identifiers;
        }

        @Override
        public void onValues(long time, long[] values) {
            // Rows arriving before the identifiers, or with a different column count, are dropped.
            if (identifiers != null && identifiers.size() == values.length) {
                // Position from the window start, e.g. a step of 60000, a start of 0 and a time of
                // 180000 give index 3.
                int index = (int) ((time - startTime) / resolution.getStepMillis());
                for (int i = 0; i < values.length; i++) {
                    TelemetryIdentifier identifier = identifiers.get(i);
                    if (identifier.getMainId().equals(mainId)) {
                        String key = SampleRate.combineKey(mainId, identifier.getSubId());
                        long[] subData = dataBySubId.get(key);
                        if (subData == null) {
                            subData = new long[resolution.countFor(interval)];
                            // Steps that no row fills keep Long.MIN_VALUE, the same marker query
                            // uses for points it blanks.
                            Arrays.fill(subData, Long.MIN_VALUE);
                            dataBySubId.put(key, subData);
                        }
                        subData[index] = values[i];
                    }
                }
            }
        }

        @Override
        public void onEnd() {
        }
        
    }
    
}
