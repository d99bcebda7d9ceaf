/*
 * Rebuilds the in-memory telemetry caches from the stored data of the last day. From the stored
 * transaction samples it gathers the caches of VMs that still exist, plus their parent node
 * chains, into a map keyed by VM id. MetricAggregator then fills those caches, and threshold
 * violations are recorded on each cache's timeline. Afterwards it refreshes every dashboard
 * updater, attaches the day's alerts to their group nodes and moves each VM's last-seen time onto
 * the nano clock. Every stored time becomes systemCurrentTime minus its age in ms times 1000 *
 * 1000.
 */
package com.torrenex.server.cache.refresh;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.heap.service.AgentContext;
import com.torrenex.threshold.ThresholdViolations;
import com.torrenex.sampling.NameDictionaryProvider;
import com.torrenex.alert.AlertStore;
import com.torrenex.cache.AbstractTelemetryCache;
import com.torrenex.cache.VmCacheNode;
import com.torrenex.cache.VmTelemetryCache;
import com.torrenex.policy.aggregation.TransactionRecorder;
import com.torrenex.data.base.Interval;
import com.torrenex.data.dashboard.Alert;
import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.vmdata.VM;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Refreshes the telemetry caches from the stored data of the last day.
 */
@Singleton
public class MetricsRefresher
{
    @Inject
    private MetricAggregator aggregator;

    @Inject
    private AgentContext vmLookup;

    @Inject
    private NameDictionaryProvider transactions;

    @Inject
    private ThresholdViolations thresholdViolations;

    @Inject
    private AlertStore alerts;

    public void refresh()
    {
        // Both clocks are read once so every converted time shares the same reference.
        final long currentTime = System.currentTimeMillis();
        final long systemCurrentTime = System.nanoTime();

        Map<Long, AbstractTelemetryCache> map = new HashMap<>();

        // store transaction metrics
        List<NameDictionaryProvider.Sample> samples = transactions.readSamples(currentTime - Interval.DAY.getMillis(),
                currentTime, TransactionDataInterval.MINUTE);
        for (NameDictionaryProvider.Sample sample : samples)
        {
            // Each sample maps both the VM's group node and its own cache entry; a later sample
            // for the same id overwrites the earlier entry.
            VM dynamicVm = vmLookup.getVm(sample.getVmKey());
            // no need to save anything for vms that have historically recorded
            // telemetry,
            // but don't exist right now
            if (dynamicVm != null)
            {
                VmCacheNode vm = vmLookup.getCaches().findChild(dynamicVm.getParentIdentifier(),
                        vmLookup);
                map.put(vm.getVm().getId(), vm);
                map.put(dynamicVm.getId(), vm.getOrCreateVmEntry(dynamicVm, sample.getValue()));
            }
        }

        // add all parent nodes
        for (AbstractTelemetryCache e : new ArrayList<>(map.values()))
        {
            // Iterates a copy because the map grows in the loop; each ancestor up to the top is
            // added once.
            if (e instanceof VmCacheNode)
            {
                VmCacheNode vm = ((VmCacheNode) e).getParent();
                while (vm != null)
                {
                    if (!map.containsKey(vm.getVm().getId()))
                    {
                        map.put(vm.getVm().getId(), vm);
                    }
                    vm = vm.getParent();
                }
            }
        }
        // Aggregation needs the complete map, and it must run before the last-seen conversion
        // below because it stores last-seen in wall-clock ms.
        aggregator.aggregate(map, currentTime, systemCurrentTime);
        recordViolations(map.values(), currentTime, systemCurrentTime);

        for (TransactionRecorder transactionRecorder : vmLookup.getCaches().collectStores())
        {
            transactionRecorder.getDashboardUpdater().refresh(currentTime);
        }

        // load new alerts
        List<Alert> alertList = alerts.findAlerts(currentTime - Interval.DAY.getMillis(), currentTime, null);
        for (Alert alert : alertList)
        {
            if (alert.getGroupVm() != null)
            {
                VmCacheNode node = vmLookup.getCaches().findChild(
                        alert.getGroupVm().getQualifiedIdentifier(), vmLookup);
                // Alert time moved to the nano clock; alerts without a group VM are skipped.
                node.addAlert(alert, systemCurrentTime - (currentTime - alert.getTime()) * 1000 * 1000);
            }
        }

        for (AbstractTelemetryCache e : map.values())
        {
            if (e instanceof VmTelemetryCache)
            {
                VmTelemetryCache vm = (VmTelemetryCache) e;
                // E.g. a VM last seen 5000 ms before currentTime gets systemCurrentTime -
                // 5,000,000,000; this conversion is only valid once per refresh.
                long lastSeenTime = systemCurrentTime - (currentTime - vm.getLastSeen()) * 1000 * 1000;
                vm.setLastSeen(lastSeenTime);
                vm.getParent().updateLastAccess(lastSeenTime);
            }
        }
    }

    /**
     * Replays each cache's violations of the last day into its timeline at nano-clock times.
     */
    private void recordViolations(Collection<AbstractTelemetryCache> values, long currentTime,
            long systemCurrentTime)
    {
        for (AbstractTelemetryCache c : values)
        {

            thresholdViolations.visitViolations(currentTime - Interval.DAY.getMillis(), currentTime, c.getVm(),
                (metricId, violationTime) -> c.getTimeline().record(
                    systemCurrentTime - (currentTime - violationTime) * 1000 * 1000,
                    metricId));
        }

    }
}
