/*
 * Keeps telemetry caches in a tree that follows the VM hierarchy. Each node holds per-VM caches
 * and child group nodes, and both are created by walking a hierarchy path one level at a time.
 * Separate active maps track what is currently connected. When a node's active maps become empty,
 * it removes itself from its parent's active map and stamps an idle time, which isInUse uses to
 * keep the node for one more day. All nodes of a tree share the root's lock object. Refresh, spark
 * lines, statistics and aggregation recurse downward, while alerts and last-access times propagate
 * upward to the root.
 */
package com.torrenex.cache;

import com.welneria.framework.events.ViolationCount;
import com.torrenex.heap.service.AgentContext;
import com.torrenex.telemetry.Granularity;
import com.torrenex.policy.aggregation.TriggerRegistry;
import com.torrenex.policy.aggregation.TransactionRecorder;
import com.torrenex.threshold.Sample;
import com.torrenex.dashboard.aggregation.DashboardUpdater;
import com.torrenex.agent.config.VmType;
import com.torrenex.data.base.Interval;
import com.torrenex.data.config.FrequencyUnit;
import com.torrenex.data.dashboard.Alert;
import com.torrenex.data.dashboard.Group;
import com.torrenex.data.vmdata.Connection;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.TelemetryIdentifier;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmDataHolder;
import com.torrenex.data.vmdata.VmFilter;
import com.torrenex.data.vmdata.VmIdentifier;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A group node is itself a telemetry cache: the inherited store, vm and parent fields hold its own
 * group VM data next to the subtrees it aggregates.
 */
public class VmCacheNode extends AbstractTelemetryCache {

    // Shared by the whole tree: the root creates it, every child reuses the parent's.
    private final Object lock;

    /**
     * Holds every child created here, idle or not, keyed by the identifier popped for that path
     * level; only evictExpired removes entries.
     */
    private final Map<VmIdentifier, VmCacheNode> children = new HashMap<>();

    /**
     * Holds every VM cache created under this node; entries leave this map only in evictExpired.
     */
    private final Map<VM, VmTelemetryCache> vmEntries = new HashMap<>();

    // Subset of children / VM entries that are currently connected.
    private final Map<VmIdentifier, VmCacheNode> activeChildren = new HashMap<>();

    /**
     * Entries are removed by removeVmEntry and evictExpired; resolveEntry adds them back when a
     * connection arrives.
     */
    private final Map<VM, VmTelemetryCache> activeVms = new HashMap<>();

    /**
     * Each node has its own recorder; collectStores gathers them for the whole subtree, and it
     * also supplies this node's dashboard updater.
     */
    private final TransactionRecorder transactionRecorder;

    /**
     * Receives every sample recorded on this node, is flushed by aggregateRange and gets this
     * subtree's session count in refresh.
     */
    private final TriggerRegistry recorder;

    // Starts two days in the past so a fresh node is not considered recently used.
    private long lastAccessNanos = System.nanoTime() - Interval.DAY.getNanos() * 2;

    /**
     * The group VM is looked up by this level's identifier qualified with the parent's hierarchy
     * path; a root, having no parent, uses an empty prefix.
     */
    public VmCacheNode(VmCacheNode parent, VmIdentifier identifier, AgentContext dispatcher) {
        super(dispatcher, parent,
                dispatcher.getGroupVm(identifier.toQualified(parent == null ? "" : parent.getVm().getHierarchyPath())));
        // Sharing one monitor lets the recursive methods below enter children while holding it,
        // because Java monitors are reentrant, and no lock ordering between nodes can arise.
        if (parent == null) {
            this.lock = new Object();
        } else {
            this.lock = parent.lock;
        }
        transactionRecorder = new TransactionRecorder(this, dispatcher.getPolicyStore(), dispatcher.getConfigManager());
        this.recorder = new TriggerRegistry(this);
    }

    /**
     * The identity check means a stale child instance cannot remove a newer node registered under
     * the same identifier; a removal may cascade upward through markIdle.
     */
    public void removeChild(VmCacheNode child) {
        synchronized (lock) {
            VmIdentifier unqualifiedIdentifier = child.getVm().getUnqualifiedIdentifier();
            if (activeChildren.get(unqualifiedIdentifier) == child) {
                activeChildren.remove(unqualifiedIdentifier);
                markIdle();
            }
        }
    }

    /**
     * As with removeChild, only the exact instance currently registered as active is removed.
     */
    public void removeVmEntry(VmTelemetryCache entry) {
        synchronized (lock) {
            if (activeVms.get(entry.getVm()) == entry) {
                activeVms.remove(entry.getVm());
                markIdle();
            }
        }
    }

    /**
     * Callers hold the shared lock. Once nothing below is active, the node detaches from its
     * parent, which may empty the parent in turn and so cascade to the root, and then stamps the
     * moment it went idle.
     */
    private void markIdle() {
        if (activeVms.isEmpty() && activeChildren.isEmpty()) {
            if (parent != null) {
                parent.removeChild(this);
            }
            lastAccessNanos = System.nanoTime();
        }
    }

    /**
     * The root is always in use. For a non-root node with nothing active, the node counts as in
     * use only within a day of its last access; for example, a node idle for 25 hours returns
     * false, and so does a fresh node that was never accessed.
     */
    public boolean isInUse() {
        synchronized (lock) {
            if (parent != null) {
                if (!activeChildren.isEmpty() || !activeVms.isEmpty()) {
                    return true;
                }
                return System.nanoTime() - lastAccessNanos < Interval.DAY.getNanos();
            }
        }
        return true;
    }

    /**
     * Only active entries are visited, VMs before children and depth-first, and the listener is
     * called while the tree lock is held.
     */
    public void forEachValue(TelemetryIdentifier identifier, ExpiryListener eventListener) {
        synchronized (lock) {
            for (VmTelemetryCache vmEntry : activeVms.values()) {
                vmEntry.forEachValue(identifier, eventListener);
            }
            for (VmCacheNode child : activeChildren.values()) {
                child.forEachValue(identifier, eventListener);
            }
        }
    }

    /**
     * Walks all entries, not only active ones. This node writes its own lines only if some
     * descendant wrote data, so a subtree without data returns false and its parent skips it as
     * well.
     */
    @Override
    public boolean sendSparkLines(SparkLineWriter writer, Granularity granularity) {
        boolean hasData = false;
        synchronized (lock) {
            for (VmTelemetryCache vmEntry : vmEntries.values()) {
                if (vmEntry.sendSparkLines(writer, granularity)) {
                    hasData = true;
                }
            }
            for (VmCacheNode child : children.values()) {
                if (child.sendSparkLines(writer, granularity)) {
                    hasData = true;
                }
            }
        }
        if (hasData) {
            return super.sendSparkLines(writer, granularity);
        } else {
            return false;
        }
    }

    @Override
    protected void recordSample(long currentTime, long sampleTime, Sample sample) {
        super.recordSample(currentTime, sampleTime, sample);
        // The sample is also passed to the trigger registry together with this node's group VM,
        // after the inherited recording.
        getRecorder().recordEvent(currentTime, sampleTime, sample, getVm(), store);
    }

    /**
     * The own registry is flushed before the children. The children are copied under the lock so
     * that the recursion runs without holding it.
     */
    public void aggregateRange(long aggregationStart, long aggregationEnd) {
        recorder.flushAll(aggregationStart, aggregationEnd, store);
        List<VmCacheNode> children;
        synchronized (lock) {
            children = new ArrayList<>(this.children.values());
        }
        for (VmCacheNode child : children) {
            child.aggregateRange(aggregationStart, aggregationEnd);
        }
    }

    /**
     * Sums the session counts of all VM entries and descendants, active or not. For example, VMs
     * returning 3 and 1 plus a child returning 2 give 6, which is then recorded as this node's
     * value and as its connection metric.
     */
    public int refresh(long currentTime, long sampleTime, Granularity granularity) {
        int sessionCount = 0;
        synchronized (lock) {
            for (VmTelemetryCache vmEntry : vmEntries.values()) {
                sessionCount += vmEntry.refresh(currentTime, sampleTime, granularity);
            }
            for (VmCacheNode child : children.values()) {
                sessionCount += child.refresh(currentTime, sampleTime, granularity);
            }
        }
        updateForUnit(sessionCount, currentTime, sampleTime, granularity, true);
        recorder.recordConnectionMetrics(sampleTime, currentTime, sessionCount, store);
        return sessionCount;
    }

    public VmTelemetryCache resolveVmEntry(String[] hierarchyPath, Connection connection, boolean enabled, long receiveTime,
            String tenantId, int schemaVersion) {
        // The array is copied into a fresh deque because resolveEntry consumes the path level by
        // level.
        return resolveEntry(new ArrayDeque<>(Arrays.asList(hierarchyPath)), connection, enabled, receiveTime, tenantId,
                schemaVersion);
    }

    /**
     * Each call pops one level, creating the node if needed and marking it active on the way down,
     * so a new connection reactivates the whole path. For the path ["a","b"], the root pops "a" as
     * a group, node "a" pops "b", and the VM cache is created and activated in node "b".
     */
    protected VmTelemetryCache resolveEntry(Deque<String> hierarchyPath, Connection connection, boolean enabled,
            long receiveTime, String tenantId, int schemaVersion) {
        if (hierarchyPath.isEmpty()) {
            synchronized (lock) {
                VmTelemetryCache result = vmEntries.computeIfAbsent(connection.getVm(),
                        vm -> new VmTelemetryCache(store, this, connection.getVm()));
                activeVms.put(connection.getVm(), result);
                result.activate(receiveTime, enabled, connection.isLicensed(), tenantId, schemaVersion);
                return result;
            }
        } else {
            synchronized (lock) {
                // Levels above the last one become groups; the last level gets the parent type of
                // the connecting VM's type.
                VmIdentifier identifier = popIdentifier(hierarchyPath, connection.getVm().getType().getParentType());
                VmCacheNode child = children.computeIfAbsent(identifier, id -> new VmCacheNode(this, id, store));
                activeChildren.put(identifier, child);
                return child.resolveEntry(hierarchyPath, connection, enabled, receiveTime, tenantId,
                        schemaVersion);
            }
        }
    }

    /**
     * Returns true when nothing in this subtree survived, and the node then resets its own data.
     * The parent then removes the child node from both children and the active map.
     */
    public boolean evictExpired(long expiryTime) {
        // Expired VM entries and empty children are dropped from both the main map and the active
        // map, so an active map never keeps something its main map has lost. Removal goes through
        // the iterators to avoid a ConcurrentModificationException.
        boolean empty = true;
        synchronized (lock) {
            for (var entry = vmEntries.values().iterator(); entry.hasNext();) {
                VmTelemetryCache vm = entry.next();
                if (vm.isExpired(expiryTime)) {
                    activeVms.remove(vm.getVm());
                    entry.remove();
                } else {
                    empty = false;
                }
            }
            for (var childIt = children.values().iterator(); childIt.hasNext();) {
                VmCacheNode child = childIt.next();
                if (child.evictExpired(expiryTime)) {
                    activeChildren.remove(child.getVm().getUnqualifiedIdentifier());
                    childIt.remove();
                } else {
                    empty = false;
                }
            }
        }
        // The reset runs outside the lock, after this subtree was found empty.
        if (empty) {
            reset();
        }
        return empty;
    }

    @Override
    public VmDataHolder fetchData(VmFilter filter, SparkLineRange range, Collection<TelemetryType> chartTypes,
            long overviewOffsetMillis, long currentTimeAdjusted, FrequencyUnit frequencyUnit) {
        // Produces the group's own holder, filled only with its spark lines for the requested
        // range and chart types.
        VmDataHolder result = new VmDataHolder(vm, true, true, false, 0, range, frequencyUnit, "", 0);
        fillSparkLines(range, chartTypes, overviewOffsetMillis, result, frequencyUnit);
        return result;
    }

    /**
     * The lists are snapshotted under the lock, and data is fetched outside it. Each child gets a
     * slot under its qualified identifier, and the group's own data is attached only when a VM or
     * child contributed something.
     */
    public void collectInto(Group<VmDataHolder> result, VmFilter filter, SparkLineRange range,
            Collection<TelemetryType> chartTypes, long overviewOffsetMillis, long currentTimeAdjusted,
            FrequencyUnit frequencyUnit) {
        List<VmTelemetryCache> vms;
        synchronized (lock) {
            vms = new ArrayList<>(vmEntries.values());
        }
        for (VmTelemetryCache vmEntry : vms) {
            VmDataHolder data = vmEntry.fetchData(filter, range, chartTypes, overviewOffsetMillis,
                    currentTimeAdjusted, frequencyUnit);
            if (data != null) {
                result.setVmData(vmEntry.getVm(), data);
            }
        }
        List<VmCacheNode> children;
        synchronized (lock) {
            children = new ArrayList<>(this.children.values());
        }
        for (VmCacheNode child : children) {
            VmIdentifier childIdentifier = child.getVm().getQualifiedIdentifier();
            Group<VmDataHolder> childData = result.getOrCreateGroupChild(childIdentifier);
            child.collectInto(childData, filter, range, chartTypes, overviewOffsetMillis, currentTimeAdjusted,
                    frequencyUnit);
            // Child groups that collected nothing are pruned again so that the result has no empty
            // branches.
            if (childData.isEmpty()) {
                result.removeGroupChild(childIdentifier);
            }
        }
        if (!result.isEmpty()) {
            result.setData(fetchData(filter, range, chartTypes, overviewOffsetMillis, currentTimeAdjusted, frequencyUnit));
        }
    }

    /**
     * Only existing nodes are followed and nothing is created; a missing node or VM entry is
     * silently ignored.
     */
    public void setVmActive(Deque<String> hierarchicalPathLevels, VM vm, boolean active) {
        if (hierarchicalPathLevels.isEmpty()) {
            synchronized (lock) {
                VmTelemetryCache data = vmEntries.get(vm);
                if (data != null) {
                    data.setEnabled(active);
                }
            }
        } else {
            synchronized (lock) {
                VmCacheNode child = children.get(popIdentifier(hierarchicalPathLevels, vm.getType().getParentType()));
                if (child != null) {
                    child.setVmActive(hierarchicalPathLevels, vm, active);
                }
            }
        }
    }

    /**
     * Deactivates the VM entry at the given timestamp.
     */
    public void deactivateVm(Deque<String> hierarchicalPathLevels, VM vm, long timestamp) {
        // Uses the same path walk as setVmActive, so an unknown path or VM is a no-op.
        if (hierarchicalPathLevels.isEmpty()) {
            synchronized (lock) {
                VmTelemetryCache data = vmEntries.get(vm);
                if (data != null) {
                    data.deactivate(timestamp);
                }
            }
        } else {
            synchronized (lock) {
                VmCacheNode child = children.get(popIdentifier(hierarchicalPathLevels, vm.getType().getParentType()));
                if (child != null) {
                    child.deactivateVm(hierarchicalPathLevels, vm, timestamp);
                }
            }
        }
    }

    /**
     * A null identifier means this node. Otherwise the identifier's name is split into path
     * levels, and its type is given to the last level.
     */
    public VmCacheNode findChild(VmIdentifier identifier, AgentContext dispatcher) {
        if (identifier == null) {
            return this;
        }
        Deque<String> hierarchicalPathLevels = new ArrayDeque<>(
                Arrays.asList(AgentContext.splitHierarchyPath(identifier.getName())));
        return findChild(hierarchicalPathLevels, identifier.getType(), dispatcher);
    }

    // Creates missing nodes on the way only when a dispatcher is given.
    protected VmCacheNode findChild(Deque<String> hierarchicalPathLevels, VmType vmType, AgentContext dispatcher) {
        // Nodes created here enter children but not activeChildren, so they stay out of isInUse's
        // active check until a connection resolves through them.
        if (hierarchicalPathLevels.isEmpty()) {
            return this;
        } else {
            synchronized (lock) {
                VmIdentifier identifier = popIdentifier(hierarchicalPathLevels, vmType);
                VmCacheNode child = children.get(identifier);
                if (child == null) {
                    if (dispatcher != null) {
                        child = new VmCacheNode(this, identifier, dispatcher);
                        children.put(identifier, child);
                    } else {
                        return null;
                    }
                }
                return child.findChild(hierarchicalPathLevels, vmType, dispatcher);
            }
        }
    }

    // The last path level gets the given type, all levels above it are groups.
    private static VmIdentifier popIdentifier(Deque<String> hierarchicalPathLevels, VmType vmType) {
        // ArrayDeque.pop takes the first level. For ["x","y"] with type T, "x" becomes a GROUP
        // because "y" remains, and the next pop gives "y" with type T.
        String name = hierarchicalPathLevels.pop();
        return new VmIdentifier(name, hierarchicalPathLevels.isEmpty() ? vmType : VmType.GROUP);
    }

    /**
     * Never creates nodes. A group VM maps to its node, and any other VM maps to its entry in the
     * parent node; null is returned if any level is missing.
     */
    public AbstractTelemetryCache getNode(VM vm) {
        if (vm == null) {
            return this;
        } else if (vm.isGroupNode()) {
            return findChild(vm.getQualifiedIdentifier(), null);
        } else {
            VmCacheNode parentCache = findChild(vm.getParentIdentifier(), null);
            if (parentCache != null) {
                return parentCache.findVmEntry(vm);
            } else {
                return null;
            }
        }
    }

    public VmTelemetryCache getOrCreateVmEntry(VM vm, long currentTime) {
        synchronized (lock) {
            // The entry is stored in vmEntries but not in activeVms, so it does not count as
            // connected.
            return vmEntries.computeIfAbsent(vm, vmKey -> new VmTelemetryCache(store, this, vmKey, currentTime));
        }
    }

    private VmTelemetryCache findVmEntry(VM vm) {
        synchronized (lock) {
            return vmEntries.get(vm);
        }
    }

    public long getVmId() {
        return getVm().getId();
    }

    public TransactionRecorder getTransactionRecorder() {
        return transactionRecorder;
    }

    public TriggerRegistry getRecorder() {
        return recorder;
    }

    /**
     * The size checks are shortcuts before containsAll. The VM set only has to cover the active
     * VMs, for example {a,b,c} covers active {a,b}, while the child set must equal the active
     * child keys exactly.
     */
    public boolean isSameContent(Set<VM> vms, Set<VmIdentifier> children) {
        synchronized (lock) {
            return vms.size() >= activeVms.size() && children.size() >= activeChildren.size()
                    && vms.containsAll(activeVms.keySet()) && children.equals(activeChildren.keySet());
        }
    }

    public Collection<TransactionRecorder> collectStores() {
        List<TransactionRecorder> stores = new ArrayList<>();
        synchronized (lock) {
            // The whole post-order traversal runs under a single hold of the shared lock.
            collectStoresInto(stores);
        }
        return stores;
    }

    /**
     * Children come first, so each node's recorder follows those of its subtree in the list.
     */
    private void collectStoresInto(Collection<TransactionRecorder> stores) {
        for (VmCacheNode child : children.values()) {
            child.collectStoresInto(stores);
        }
        stores.add(transactionRecorder);
    }

    /**
     * Each VM's counts are merged into that VM's slot and into this group's total. Child totals
     * are added after their recursion, and the node's own timeline counts are merged last. Child
     * slots are keyed by the unqualified identifier.
     */
    public void collectStatistics(long overviewOffsetMillis, SparkLineRange range, Group<Map<ThresholdIdentifier, ViolationCount>> data) {
        List<VmTelemetryCache> vms;
        synchronized (lock) {
            vms = new ArrayList<>(vmEntries.values());
        }
        for (VmTelemetryCache vm : vms) {
            Map<ThresholdIdentifier, ViolationCount> dataMap = vm.getTimeline().drainCounts(overviewOffsetMillis,
                    range.getRangeInterval());
            if (!dataMap.isEmpty()) {
                mergeThresholds(data.getOrCreateVmData(vm.getVm()), dataMap);
                mergeThresholds(data.getData(), dataMap);
            }
        }
        List<VmCacheNode> children;
        synchronized (lock) {
            children = new ArrayList<>(this.children.values());
        }
        for (VmCacheNode child : children) {
            Group<Map<ThresholdIdentifier, ViolationCount>> childData = data
                    .getOrCreateGroupChild(child.getVm().getUnqualifiedIdentifier());
            child.collectStatistics(overviewOffsetMillis, range, childData);
            // A child without counts keeps its slot only while it is still in use, so idle empty
            // groups disappear from the result.
            if (!childData.getData().isEmpty() || child.isInUse()) {
                mergeThresholds(data.getData(), childData.getData());
            } else {
                data.removeGroupChild(child.getVm().getUnqualifiedIdentifier());
            }
        }
        mergeThresholds(data.getData(),
                getTimeline().drainCounts(overviewOffsetMillis, range.getRangeInterval()));
    }

    /**
     * Adds counts per threshold and creates a ViolationCount for missing keys. For example, a
     * destination {t1:2} merged with the source {t1:3} ends with t1 at 5.
     */
    private static void mergeThresholds(Map<ThresholdIdentifier, ViolationCount> destination,
            Map<ThresholdIdentifier, ViolationCount> source) {
        for (Map.Entry<ThresholdIdentifier, ViolationCount> entry : source.entrySet()) {
            destination.computeIfAbsent(entry.getKey(),
                    k -> new ViolationCount()).count += entry.getValue().count;
        }
    }

    public DashboardUpdater getDashboardUpdater() {
        return transactionRecorder.getDashboardUpdater();
    }

    /**
     * The alert is added to this node and every ancestor up to the root, so each enclosing group's
     * dashboard sees it.
     */
    public void addAlert(Alert alert, long receiveTimeNanos) {
        getDashboardUpdater().addAlert(alert, receiveTimeNanos);
        if (parent != null) {
            parent.addAlert(alert, receiveTimeNanos);
        }
    }

    /**
     * Math.max keeps the timestamp from moving backwards: with a stored 100 and an input of 80, it
     * stays 100. The update is then repeated on every ancestor.
     */
    public void updateLastAccess(long timeNanos) {
        synchronized (lock) {
            lastAccessNanos = Math.max(lastAccessNanos, timeNanos);
        }
        if (parent != null) {
            parent.updateLastAccess(timeNanos);
        }
    }

    /**
     * Returns a copy so that callers can iterate without holding the tree lock.
     */
    public Collection<VM> getVms() {
        synchronized (lock) {
            return new ArrayList<>(activeVms.keySet());
        }
    }

}
