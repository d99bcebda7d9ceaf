package com.torrenex.server.telemetry;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.agent.config.telemetry.TelemetryUnit;
import com.torrenex.core.service.TelemetryService;
import com.torrenex.data.vmdata.CustomTelemetryInfo;
import com.torrenex.data.vmdata.CustomTelemetryNodeIdentifier;
import com.torrenex.data.vmdata.PersistentTelemetryIdentifier;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryData;
import com.torrenex.data.vmdata.TelemetryIdentifier;
import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.data.vmdata.TelemetryNode;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.VM;
import com.torrenex.server.cache.series.MetricSeries;
import com.torrenex.telemetry.Granularity;
import com.torrenex.telemetry.PlainTelemetryData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The telemetry types the server knows, keyed by combined id (main id followed by sub id), and the
 * telemetry data of a VM. The types are the server's own (connections, transactions, web
 * requests) and every telemetry a VM has sent a value for. Each visible type has a selector, and
 * only selected telemetries get the hour and day series that sparklines show.
 */
@Singleton
public class SampleRate implements TelemetryService {

    /**
     * The granularity of the data recorded with the transaction trees.
     */
    public static final Granularity DEFAULT = Granularity.TWO_MINUTES;

    /**
     * The granularity of the telemetries that agents sample at a fixed period.
     */
    public static final Granularity ROLLING = Granularity.TEN_SECONDS;

    /**
     * The granularity of the data that arrives when a recording interval is flushed, at no fixed
     * period.
     */
    public static final Granularity VARIABLE_INTERVAL = Granularity.TWO_MINUTES;

    /**
     * Selects the values of one telemetry type.
     */
    public static class Selector {
        private final String mainId;
        private final String subId;

        Selector(TelemetryIdentifier identifier) {
            this.mainId = identifier.getMainId();
            this.subId = identifier.getSubId();
        }

        public String getMainId() {
            return mainId;
        }

        public String getSubId() {
            return subId;
        }

        public boolean matches(String combinedKey) {
            return combineKey(mainId, subId).equals(combinedKey);
        }
    }

    @Inject
    private com.torrenex.telemetry.TelemetryService telemetryData;

    private final Map<String, TelemetryType> types = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Selector> selectors = Collections.synchronizedMap(new LinkedHashMap<>());

    private final Set<String> hiddenTelemetries = ConcurrentHashMap.newKeySet();

    public SampleRate() {
        register(new TelemetryType(new PersistentTelemetryIdentifier(Telemetry.CONNECTIONS.getMainId(), ""), "Connected VMs", TelemetryUnit.PLAIN, true));
        register(new TelemetryType(new PersistentTelemetryIdentifier(Telemetry.TRANSACTIONS.getMainId(), "t"), "Transactions", TelemetryUnit.PLAIN, true));
        register(new TelemetryType(new PersistentTelemetryIdentifier(Telemetry.WEB_REQUESTS.getMainId(), "t"), "Web requests", TelemetryUnit.PLAIN, true));
    }

    public static String combineKey(String mainId, String subId) {
        return new TelemetryIdentifier(mainId, subId).getCombinedId();
    }

    private void register(TelemetryType type) {
        String key = type.getTelemetryIdentifier().getCombinedId();
        types.putIfAbsent(key, type);
        if (type.isVisible()) {
            selectors.putIfAbsent(key, new Selector(type.getTelemetryIdentifier()));
        }
    }

    /**
     * The series a telemetry gets: selected telemetries the sparkline series too. A telemetry seen
     * for the first time becomes a known type, unless {@link #registerType} named it before: the heap
     * telemetry "Heap" in bytes, the others by their sub id in plain numbers.
     */
    public MetricSeries.Mode getSelector(TelemetryIdentifier identifier) {
        String key = identifier.getCombinedId();
        if (!types.containsKey(key)) {
            boolean heap = Telemetry.HEAP.getMainId().equals(identifier.getMainId());
            registerType(identifier.getMainId(), identifier.getSubId(), heap ? "Heap"
                    : identifier.getSubId() == null || identifier.getSubId().isEmpty() ? identifier.getMainId() : identifier.getSubId(),
                    heap ? TelemetryUnit.BYTES : TelemetryUnit.PLAIN);
        }
        return selectors.containsKey(key) ? MetricSeries.Mode.BOTH : MetricSeries.Mode.TELEMETRY_ONLY;
    }

    /**
     * A telemetry line with the name and unit its agent gives it (a probe's column), known before its
     * first value; a known line keeps its type.
     */
    public void registerType(String mainId, String subId, String name, TelemetryUnit unit) {
        register(new TelemetryType(new PersistentTelemetryIdentifier(mainId, subId), name, unit, true));
    }

    public Collection<Selector> getSelectors() {
        synchronized (selectors) {
            return new ArrayList<>(selectors.values());
        }
    }

    public Selector findSelector(String combinedId) {
        return selectors.get(combinedId);
    }

    public TelemetryType findTelemetryType(String combinedId) {
        return types.get(combinedId);
    }

    public TelemetryType getType(TelemetryIdentifier identifier) {
        return types.get(identifier.getCombinedId());
    }

    @Override
    public Map<String, TelemetryType> getTelemetryTypes() {
        synchronized (types) {
            return new LinkedHashMap<>(types);
        }
    }

    @Override
    public Collection<TelemetryType> getTelemetryTypeList() {
        synchronized (types) {
            return new ArrayList<>(types.values());
        }
    }

    /**
     * Custom telemetries are those a VM sent under the custom main id (annotated in its code);
     * each sub id is a node.
     */
    @Override
    public CustomTelemetryInfo getCustomTelemetryInfo() {
        List<CustomTelemetryNodeIdentifier> nodes = new ArrayList<>();
        Map<String, String> names = new LinkedHashMap<>();
        for (String name : getCustomTelemetryNames()) {
            nodes.add(new CustomTelemetryNodeIdentifier(name, CustomTelemetryNodeIdentifier.Type.DEVOPS));
            names.put(name, name);
        }
        return new CustomTelemetryInfo(nodes, names);
    }

    @Override
    public boolean isTelemetryEnabled(String telemetryId, boolean fromBean) {
        return fromBean ? getCustomTelemetryNames().contains(telemetryId) && !hiddenTelemetries.contains(telemetryId) : !getTelemetryNodes(telemetryId).isEmpty();
    }

    /**
     * Hides a DevOps telemetry from the web UI's lists, or shows it again.
     */
    @Override
    public void setTelemetryEnabled(String telemetryId, boolean enabled) {
        if (enabled) {
            hiddenTelemetries.remove(telemetryId);
        } else {
            hiddenTelemetries.add(telemetryId);
        }
    }

    @Override
    public Collection<String> getCustomTelemetryNames() {
        return getTelemetryNodes(Telemetry.CUSTOM.getMainId());
    }

    /**
     * The sub ids known for the main id.
     */
    @Override
    public Collection<String> getTelemetryNodes(String telemetryId) {
        Collection<String> subIds = new TreeSet<>();
        for (TelemetryType type : getTelemetryTypeList()) {
            if (type.getTelemetryIdentifier().getMainId().equals(telemetryId)) {
                subIds.add(type.getTelemetryIdentifier().getSubId());
            }
        }
        return subIds;
    }

    /**
     * One line per sub id of the main id; with useNodes each sub id is a node of its own.
     */
    @Override
    public TelemetryData getTelemetryData(VM vm, String telemetryId, TelemetryInterval interval, long time, boolean useNodes) {
        return queryData(vm, telemetryId, null, interval, time, useNodes);
    }

    /**
     * With a sub id, only that line.
     */
    private TelemetryData queryData(VM vm, String telemetryId, String onlySubId, TelemetryInterval interval, long time, boolean useNodes) {
        PlainTelemetryData plain = telemetryData.query(vm, telemetryId, interval, time);
        TelemetryData data = new TelemetryData();
        data.setTimestamps(plain.getTimeStamps());
        data.setDataInterval(plain.getAggregation());
        data.setDevMode(plain.getStale());
        data.setNoPreviousData(plain.getNoData());
        TelemetryNode root = new TelemetryNode(telemetryId, false);
        for (Map.Entry<String, long[]> entry : plain.getSubIdToData().entrySet()) {
            // the stored data are keyed by combined id, the cache's recent values by sub id
            TelemetryType type = findTelemetryType(entry.getKey());
            if (type == null) {
                type = findTelemetryType(combineKey(telemetryId, entry.getKey()));
            }
            String subId = type != null ? type.getTelemetryIdentifier().getSubId() : entry.getKey();
            String description = type != null ? type.getName() : entry.getKey();
            if (onlySubId != null && !onlySubId.equals(subId)) {
                continue;
            }
            if (useNodes) {
                TelemetryNode node = new TelemetryNode(description, false);
                node.addData(subId, description, entry.getValue());
                root.getChildren().add(node);
            } else {
                root.addData(subId, description, entry.getValue());
            }
        }
        data.setRootNode(root);
        return data;
    }

    @Override
    public TelemetryData getCustomTelemetryData(VM vm, CustomTelemetryNodeIdentifier ident, TelemetryInterval interval, long time) {
        return queryData(vm, Telemetry.CUSTOM.getMainId(), ident.getName(), interval, time, false);
    }
}
