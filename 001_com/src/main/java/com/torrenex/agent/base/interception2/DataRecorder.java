/*
 * Records what one probe observes. It maps instrumented objects to numbered control objects,
 * buffers their start and end events and other probe events, folds metric samples into a map that
 * a background thread consolidates once it grows too large, and keeps per-column telemetry
 * counters and registered monitors. Data arrives through completeSpan, registerEvent, addEvent and
 * recordSample. setRecording must switch recording on first, because it allocates the buffers and
 * counter stacks those paths fill. Snapshots are written by writeSnapshot, writeAllNodes,
 * writeMonitors, writeValues and writeDirtyFlags. The lock object guards the buffers, node
 * creation and consolidation, and the registeredMonitors map is the monitor for both monitor
 * collections.
 */
package com.torrenex.agent.base.interception2;

import com.torrenex.agent.base.AgentBootstrap;
import com.torrenex.agent.base.AgentBridge;
import com.torrenex.agent.base.CallAgent;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.api.probe.ControlSource;
import com.torrenex.agent.base.api.probe.MetricType;
import com.torrenex.agent.base.interception.Arguments;
import com.torrenex.agent.base.interception.MetaDataAware;
import com.torrenex.agent.base.interception.Recorder;
import com.torrenex.agent.base.flags.ClassRegistries;
import com.torrenex.agent.base.flags.ClassRegistry;
import com.torrenex.agent.base.flags.Descriptor;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.flags.FlagMapping;
import com.torrenex.agent.base.flags.MetricHandle;
import com.torrenex.agent.base.flags.OpenEventCreatorProvider;
import com.torrenex.agent.base.flags.ProbeConfigRegistry;
import com.torrenex.agent.base.flags.ProbeConfigRegistry.ListenerEntry;
import com.torrenex.agent.base.flags.ProbeConfigRegistry.ProbeFlags;
import com.torrenex.agent.base.flags.TelemetryFiller;
import com.torrenex.agent.base.calltree.BoundedList;
import com.torrenex.agent.base.calltree.CallbackRegistry.IdDispatcher;
import com.torrenex.agent.base.calltree.CallbackRegistry.NameDispatcher;
import com.torrenex.agent.base.calltree.CallbackRegistry.ProbeDispatcher;
import com.torrenex.agent.base.calltree.ColumnDescriptor;
import com.torrenex.agent.base.calltree.ControlObject;
import com.torrenex.agent.base.calltree.NodeHeader;
import com.torrenex.agent.base.calltree.NodeView;
import com.torrenex.agent.base.calltree.NodeWrapper;
import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.calltree.ProbeStats;
import com.torrenex.agent.base.calltree.SampleCollector;
import com.torrenex.agent.base.calltree.StateDefinition;
import com.torrenex.agent.base.calltree.TrackingInfo;
import com.torrenex.agent.base.metrics.CompositeMetric;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.event.BaseProbeEvent;
import com.torrenex.agent.base.event.DurationEvent;
import com.torrenex.agent.base.event.EventType;
import com.torrenex.agent.base.event.SecondaryEvent;
import com.torrenex.agent.base.support.InstrumentationState;
import com.torrenex.agent.base.util.collections.primitive.BoundedQueue;
import com.torrenex.agent.base.util.collections.primitive.ParameterTrackerBase;
import com.torrenex.agent.base.util.collections.longs.LongCollection;
import com.torrenex.agent.support.longs.LongArrayList;
import com.torrenex.agent.base.util.collections.primitive.MapBuilder;
import com.torrenex.agent.base.util.collections.primitive.CounterStack;
import com.torrenex.agent.base.util.collections.primitive.ResultCache;
import com.torrenex.agent.base.util.collections.primitive.ArrayResultCache;
import com.torrenex.agent.base.util.collections.primitive.Cache;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicIntegerArray;

public class DataRecorder extends AbstractRecorder {
    /**
     * Used by measure to tell the object-size routine whether the measured key is itself a Class
     * object.
     */
    private static final Class<Class> CLASS_TYPE = Class.class;
    public static final boolean ENABLE_CHECKS = false;
    public static final int DEFAULT_SIZE = 16384;
    /**
     * Static, so every recorder shares one threshold. The consolidator thread raises it when
     * consolidation cannot bring the node count below it.
     */
    private static int consolidationThreshold = DEFAULT_SIZE;

    /**
     * When set, hasConsolidated reports false and mergeIntoGroup also carries each sample's hit
     * count into the group key.
     */
    private static boolean dropStacks = false;

    /**
     * Receives the non-start/end events that collectFromSampler drains from thread contexts. It is
     * null whenever recording has not been switched on since the last reset.
     */
    protected SampleCollector primaryBuffer;
    /**
     * Holds kind 1 and kind 2 events, which completeSpan adds directly under the lock.
     * setRecording sizes it at four times samplingInterval.
     */
    protected SampleCollector secondaryBuffer;
    /**
     * Control objects whose end event arrived. They wait here until the next writeSnapshot writes
     * them and swaps in an empty queue.
     */
    protected BoundedQueue<ControlObject> flushQueue;
    /**
     * Open control objects keyed by control id. A node enters when its start is applied and leaves
     * on its end event, a reset or a snapshot taken while not recording.
     */
    protected final Map<Integer, ControlObject> nodesById;
    private final Object lock = new Object() {};
    private final AtomicBoolean consolidating = new AtomicBoolean();
    /**
     * Capacity of primaryBuffer, with four times this value used for the other two buffers. It is
     * also passed to ThreadContext.addPending. setStopped sets it to 0.
     */
    private int samplingInterval = ErrorReporter.getPerThreadEventCap();
    private boolean disabled;
    private boolean custom;
    private String name;
    private boolean consolidationPaused;
    private boolean exportEnabled;
    private boolean collectStackTrace;

    /**
     * Current recording switches, changed only inside setRecording and reset.
     */
    private boolean recording = false;
    private boolean recordEvents = false;
    private boolean recordDetails = false;

    /**
     * Report whether the switches changed since the last full writeDirtyFlags call, which writes
     * and then clears them.
     */
    private boolean changedSinceSnapshot = recording;
    private boolean changedEvents = recordEvents;
    private boolean changedDetails = recordDetails;

    /**
     * Sticky status bits. setRecording and setMonitor only ever set them to true, and nothing in
     * this class clears them. They are volatile so writeDirtyFlags(true) can read them without the
     * lock.
     */
    private volatile boolean statusRecording = recording;
    private volatile boolean statusEvents = recordEvents;
    private volatile boolean statusDetails = recordDetails;
    private volatile boolean statusRequested = false;

    /**
     * One stack per telemetry index, created when recording starts for read-only metadata.
     * fillTelemetry pushes one value per column each round, and writeCounters drains the stacks.
     */
    protected CounterStack[] counterBuffers;
    /**
     * At most one of intTelemetry and longTelemetry is allocated, depending on whether the probe
     * is a Recorder or a TelemetryFiller. fillTelemetry treats whichever one is non-null as the
     * probe's output.
     */
    private int[] intTelemetry;
    private long[] longTelemetry;
    /**
     * Per-column counters filled by completeSpan for column types 3 and 5 and read back and zeroed
     * by fillTelemetry.
     */
    private AtomicIntegerArray invocationCounts;

    private AtomicIntegerArray sumCounts;

    private AtomicIntegerArray sumTimes;
    /**
     * Change bits saved by flushMonitors when the first counter stack is empty. They describe the
     * batch that writeMonitors writes next.
     */
    protected int pendingFlags;

    /**
     * Next control id. It starts at 1 and is only advanced under the lock, and it is stepped back
     * when creating a node fails.
     */
    private int nextNodeId = 1;

    /**
     * Maps each instrumented object, or thread-group key, to its node view. The map is built with
     * weak keys and may hold the two sentinel nodes as values.
     */
    private final Map<Object, NodeView> nodeByKey;

    /**
     * Aggregated samples keyed by themselves, so get(sample) finds the stored sample equal to a
     * new one and merges into it.
     */
    private final ConcurrentHashMap<Metric, Metric> nodes = new ConcurrentHashMap<>();
    /**
     * Groups produced by consolidate. The array is replaced as a whole and never changed in place,
     * so readers can iterate it without the lock.
     */
    private volatile Metric[] consolidatedNodes = new Metric[0];

    private boolean detailedMode;
    private volatile ConcurrentHashMap<String, Descriptor> labels;
    private boolean frozen;
    private boolean suspended;
    /**
     * Sentinel values stored in nodeByKey. Their ids sit at the top of the int range, far from the
     * ids nextNodeId hands out upward from 1.
     */
    private static final ControlObject IGNORED_NODE = new ControlObject(Integer.MAX_VALUE, null);
    private static final ControlObject MISSING_NODE = new ControlObject(Integer.MAX_VALUE - 1, null);

    /**
     * Also serves as the lock for retiredMonitors and for the listener reset in reset().
     */
    private final Map<TrackingInfo, ProbeStats> registeredMonitors = new HashMap<>();
    protected final List<ProbeStats> retiredMonitors = new ArrayList<>();

    /**
     * These dispatchers route samples and events to monitors registered by hotspot, by control
     * description or by control id.
     */
    private final ProbeDispatcher hotspotTracker = new ProbeDispatcher();
    private final IdDispatcher controlIdTracker = new IdDispatcher();
    private final NameDispatcher controlDescriptionTracker = new NameDispatcher();
    private CreationInfoSource creationInfoSource;
    /**
     * When true, remapNodeIds leaves inactive samples unchanged.
     */
    private final boolean skipUnresolved;
    /**
     * Mode bit derived from the constructor's mode. setDetailedMode swaps currentMode between this
     * and 0.
     */
    private final int initialMode;
    private int currentMode;

    /**
     * Collects, for each accepted event, its call tree id in buffer and its thread id in consumer,
     * so that position i in both belongs to the same event.
     */
    public static class Writer2 {
        private ParameterTrackerBase tracker;
        private CounterStack buffer = new CounterStack();
        private LongCollection consumer = new LongArrayList();

        public CounterStack getBuffer() {
            return buffer;
        }

        public LongCollection getCounter() {
            return consumer;
        }

        public Writer2(ParameterTrackerBase tracker) {
            this.tracker = tracker;
        }

        /**
         * Events whose thread id or call tree id is 0 are skipped. For all others, accepts
         * decides.
         */
        public void recordTelemetry(BaseProbeEvent telemetry) {
            int callTreeId = telemetry.getCallTreeId();
            if (telemetry.getThreadId() != 0 && callTreeId != 0 && accepts(callTreeId)) {
                record(callTreeId, telemetry.getThreadId());
            }
        }

        /**
         * The push and the add must stay paired, or the two lists lose their position alignment.
         */
        public void record(int callTreeId, long threadId) {
            buffer.push(callTreeId);
            consumer.add(threadId);
        }

        /**
         * Returns whatever tracker.add reports for the id. How repeated ids are treated therefore
         * depends on the tracker.
         */
        public boolean accepts(int callTreeId) {
            return tracker.add(callTreeId);
        }
    }


    /**
     * A mutable long box, so consolidate can add to a sum without putting it back into the map.
     */
    private static class Total {

        long value;

        @Override
        public String toString() {
            return String.valueOf(value);
        }

    }

    public interface Visitor {
        void visit(Metric node);
    }

    /**
     * Supplies the start event for a newly created control object. findOrCreateNode casts the
     * result to DurationEvent and treats null as "no node can be created".
     */
    public static abstract class CreationInfoSource {
        public abstract Arguments create(Object value, ControlObject node);

        public void flush() {
        }
    }

    /**
     * Fallback used when the metadata offers no open-event creator. It starts every span with a
     * fixed text.
     */
    private class DefaultCreationInfo extends CreationInfoSource {
        @Override
        public Arguments create(Object value, ControlObject node) {
            return owner.startSpanWith("<no creation info available>", node);
        }
    }

    /**
     * The public constructor keeps open nodes in a ConcurrentHashMap.
     */
    public DataRecorder(MetaDataAware metaData, ProbeDescriptor probe, int mode, ProbeContext owner) {
        this(metaData, probe, mode, owner, new ConcurrentHashMap<Integer, ControlObject>());
    }

    protected DataRecorder(MetaDataAware metaData, ProbeDescriptor probe, int mode, ProbeContext owner,
            Map<Integer, ControlObject> nodesById2) {
        super(metaData, probe, owner);
        // The mode bit is worked out once here. setDetailedMode later switches between this value
        // and 0.
        this.initialMode = FlagMapping.defaultBitFor(mode);
        this.currentMode = initialMode;
        if (probe != null) {
            skipUnresolved = probe.getAlwaysShown();
        } else {
            skipUnresolved = false;
        }
        // Metadata that can create open events supplies its own creator. Otherwise
        // DefaultCreationInfo is used.
        if (metaData instanceof OpenEventCreatorProvider) {
            this.creationInfoSource = ((OpenEventCreatorProvider)metaData).getOpenEventCreator();
        } else {
            this.creationInfoSource = new DefaultCreationInfo();
        }
        nodeByKey = new MapBuilder().weakKeys().build();
        // The three counter arrays exist only for read-only metadata with at least one telemetry
        // index. They are sized by that index count, and completeSpan and fillTelemetry address
        // them by column index.
        if (probe != null && probe.getReadOnly() && probe.getNextIndex() > 0) {
            invocationCounts = new AtomicIntegerArray(probe.getNextIndex());
            sumTimes = new AtomicIntegerArray(probe.getNextIndex());
            sumCounts = new AtomicIntegerArray(probe.getNextIndex());
        }
        this.nodesById = nodesById2;
    }

    /**
     * Lets the source of open events hand on what it buffered.
     */
    public void flush() {
        creationInfoSource.flush();
    }

    /**
     * From now on, lookups for this value return IGNORED_NODE, and completeSpan drops any event
     * that carries it. A null value is ignored.
     */
    @Override
    public void discardValue(Object value) {
        if (value == null) {
            return;
        }
        nodeByKey.put(value, IGNORED_NODE);
    }

    /**
     * Later lookups yield MISSING_NODE, or null when the caller did not ask for creation. A null
     * value is ignored.
     */
    public void markMissing(Object value) {
        if (value == null) {
            return;
        }
        nodeByKey.put(value, MISSING_NODE);
    }

    @Override
    public boolean isSuspended() {
        return recording;
    }

    /**
     * Passes create=false, so a value marked missing gives null here rather than the sentinel.
     */
    @Override
    public ControlObject lookupValue(AgentBridge agentBridge, Object value, boolean aggregate, boolean track, boolean active) {
        return findOrCreateNode(value, aggregate, track, active, false);
    }

    /**
     * Returns the node for value, creating it only when active is true and track is false. A new
     * node is registered before its start event is made, and if no event comes back the value is
     * remembered as missing. With create=true, missing values yield MISSING_NODE instead of null,
     * which lets callers tell "known to be missing" apart from "never seen".
     */
    private ControlObject findOrCreateNode(Object value, boolean aggregate, boolean track, boolean active,
            boolean create) {
        if (value == null) {
            return null;
        }
        NodeView view = nodeByKey.get(value);
        if (view == null) {
            // An unknown value when inactive, or when only tracking, yields null and leaves the
            // map untouched.
            if (active && !track) {
                synchronized (lock) {
                    // The value is checked again under the lock, so two threads racing on the same
                    // new value end up with one node and one id.
                    view = nodeByKey.get(value);
                    if (view == null) {
                        ControlObject node = new ControlObject(nextNodeId++, metaData);
                        nodeByKey.put(value, node);
                        // Aggregate lookups get a node with no start event, and that node is not
                        // added to nodesById.
                        if (!aggregate) {
                            DurationEvent event = (DurationEvent) creationInfoSource.create(value, node);
                            if (event == null) {
                                // The id is handed back, so the next node reuses it. For example,
                                // if this node took id 7 and creation fails, nextNodeId returns to
                                // 7.
                                nextNodeId--;
                                nodeByKey.put(value, MISSING_NODE);
                                if (create) {
                                    return MISSING_NODE;
                                }
                                return null;
                            }
                            node.applyStart(event);
                            // Only now does the node count as open and get sampled by
                            // updateValues.
                            nodesById.put(node.getControlId(), node);
                            creationInfoSource.flush();
                        }
                        return node;
                    } else {
                        return view.getNode();
                    }
                }
            } else {
                return null;
            }
        }
        ControlObject child = view.getNode();
        if (child == MISSING_NODE) {
            if (create) {
                return MISSING_NODE;
            } else {
                return null;
            }
        }
        if (child != IGNORED_NODE) {
            // A known node that has not ended but has dropped out of nodesById, for example after
            // setRecording or reset cleared that map, is reset and made open again.
            if (!child.hasEndTime() && !nodesById.containsKey(child.getControlId())) {
                child.reset(this);
                nodesById.put(child.getControlId(), child);
            }
        }
        return child;
    }

    /**
     * Works like a lookup without creation, but returns the stored view itself, and can therefore
     * return the sentinels. An unended node missing from nodesById is revived here as well.
     */
    public NodeView lookupEntry(Object value) {
        if (value == null) {
            return null;
        }
        NodeView view = nodeByKey.get(value);
        if (view == null) {
            return null;
        }
        ControlObject child = view.getNode();
        if (child != IGNORED_NODE && child != MISSING_NODE) {
            if (!child.hasEndTime() && !nodesById.containsKey(child.getControlId())) {
                child.reset(this);
                nodesById.put(child.getControlId(), child);
            }
        }
        return view;
    }

    @Override
    public ControlObject lookupValue(Object threadGroup,
                                     Object value,
                                     boolean startsSpan,
                                     boolean active) {
        // Either key being null gives null, and nothing is stored.
        if (threadGroup == null || value == null) {
            return null;
        }
        // create=true means a missing value comes back as MISSING_NODE, and the thread-group key
        // is then bound to that sentinel too.
        ControlObject child = findOrCreateNode(value, false, false, startsSpan, true);
        if (child != null) {
            if (active) {
                // When active, the thread-group key gets a NodeWrapper around the node. Otherwise
                // it maps straight to the node.
                nodeByKey.put(threadGroup, new NodeWrapper(child));
            } else {
                nodeByKey.put(threadGroup, child);
            }
        }

        return child;
    }

    @Override
    public void completeSpan(DurationEvent event, int samples) {
        // Events are dropped entirely while recording is off.
        if (!recording) {
            return;
        }
        boolean created = true;
        if (event.getExtraData() == IGNORED_NODE) {
            return;
        }
        // kind 1 starts and kind 2 ends a control object, kinds from 10 on are probe events
        int kind = event.getType();
        ControlObject child = event.getExtraData();
        if (child != null) {
            if (kind == 1) {
                child.applyStart(event);
                nodesById.put(child.getControlId(), child);
            } else if (kind == 2) {
                // The end is applied only if the node was still open, so a second end event for
                // the same node is ignored and, through created=false, not recorded.
                if (nodesById.remove(child.getControlId()) != null) {
                    child.applyEnd(event);
                    synchronized (lock) {
                        // flushQueue is taken under the lock because writeSnapshot swaps it under
                        // the same lock.
                        flushQueue.add(child);
                    }
                } else {
                    // already ended
                    created = false;
                }
            } else {
                // Without labels, samples go to counter 0. With labels, getIdsByIndex must map the
                // event's kind minus 10 to a counter, or no sample is added. For example, kind 12
                // looks up index 2.
                int counterIndex = (metaData == null || metaData.getLabels().length == 0) ? 0 : -1;
                int baseKind = event.getType() - 10;
                if (baseKind >= 0 && metaData != null) {
                    Integer ci = (Integer) metaData.getIdsByIndex().get(baseKind);
                    if (ci != null) {
                        counterIndex = ci;
                    }
                }
                if (counterIndex > -1) {
                    child.addSample(event, counterIndex, samples, collectStackTrace);
                }
                // Monitors keyed by description or by id see every probe event of kind 10 or
                // above, even when no counter matched.
                if (baseKind >= 0) {
                    controlDescriptionTracker.dispatch(child, baseKind, event);
                    controlIdTracker.dispatch(child, baseKind, event);
                }
            }
        }
        if (recordEvents && created) {
            // Start and end events go straight into secondaryBuffer. Other events are held per
            // thread by ThreadContext until collectFromSampler or writeSnapshot takes them.
            if (kind == 1 || kind == 2) {
                synchronized (lock) {
                    secondaryBuffer.collect(event);
                }
            } else {
                ThreadContext sampler = ThreadContext.getCurrent();
                sampler.addPending(this, event, samplingInterval);
            }
        }
        // Column counters advance only once setRecording has created counterBuffers. Type 3 counts
        // calls, type 4 adds the throughput, and type 5 counts calls and adds the duration cast to
        // int.
        if (kind >= 10 && argumentCache != null) {
            ColumnDescriptor[] ds = argumentCache.get(kind - 10);
            if (ds != null && counterBuffers != null) {
                for (ColumnDescriptor d : ds) {
                    if (d.getType() == 3) {
                        invocationCounts.incrementAndGet(d.getIndex());
                    } else if (d.getType() == 4) {
                        sumCounts.addAndGet(d.getIndex(), event.getThroughput());
                    } else if (d.getType() == 5) {
                        invocationCounts.incrementAndGet(d.getIndex());
                        sumTimes.addAndGet(d.getIndex(), (int) event.getDuration());
                    }
                }
            }
        }

    }

    @Override
    public void registerEvent(Metric sample) {
        // Samples not newer than ErrorReporter.lastResetTime are dropped.
        if (sample.getTimestamp() > ErrorReporter.lastResetTime) {
            hotspotTracker.dispatch(sample);
            // The first attempt merges into an equal stored sample. If there is none, labels are
            // attached and putIfAbsent is used, so when another thread inserted first, this sample
            // is merged into the winner instead of replacing it.
            if (!mergeNode(sample, nodes.get(sample))) {
                final ConcurrentHashMap<String, Descriptor> labelCache = labels;
                if (labelCache != null) {
                    sample.collectNodes(labelCache);
                }
                Metric existing = nodes.putIfAbsent(sample, sample);
                mergeNode(sample, existing);
                // Consolidation is considered each time this path reaches the insert step.
                scheduleConsolidation(true);
            }
        }
    }

    /**
     * Returns true when the sample was merged into existing using addSync, adding its children for
     * composite metrics. Returns false when there was nothing to merge into.
     */
    public static boolean mergeNode(Metric sample, Metric existing) {
        if (existing != null) {
            existing.addSync(sample);
            if (existing instanceof CompositeMetric) {
                ((CompositeMetric) existing).addChildren(sample.getChildren());
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void addEvent(Metric sample) {
        // Uses the same timestamp filter as registerEvent, then merges through insertNode.
        if (sample.getTimestamp() > ErrorReporter.lastResetTime) {
            hotspotTracker.dispatch(sample);
            insertNode(sample, true);
        }
    }

    /**
     * Merges into an equal stored sample using add, or stores the sample with its labels attached.
     * Only a new insert can trigger consolidation, and only when canConsolidate is true.
     */
    private void insertNode(Metric sample, boolean canConsolidate) {
        Metric existing = nodes.get(sample);
        if (existing != null) {
            existing.add(sample);
            if (existing instanceof CompositeMetric) {
                ((CompositeMetric) existing).addChildren(sample.getChildren());
            }
        } else {
            final ConcurrentHashMap<String, Descriptor> labelCache = labels;
            if (labelCache != null) {
                sample.collectNodes(labelCache);
            }

            nodes.put(sample, sample);
            scheduleConsolidation(canConsolidate);
        }
    }

    private void scheduleConsolidation(boolean canConsolidate) {
        // compareAndSet on consolidating ensures at most one consolidator thread runs at a time.
        // The flag is cleared when that thread finishes, or right away if starting it throws.
        if (canConsolidate && !consolidationPaused && nodes.size() > consolidationThreshold
            && consolidating.compareAndSet(false, true)) {
            try {
                Thread consolidator = new Thread("_zendeno_hotspot_consolidator") {
                    @Override
                    public void run() {
                        try {
                            synchronized (lock) {
                                // The size is checked again under the lock, since inserts continue
                                // while the thread starts.
                                if (nodes.size() > consolidationThreshold) {
                                    consolidate();
                                    ErrorReporter.refreshDescriptors();
                                }
                                // If the map is still too large, the threshold becomes one and a
                                // half times its size. For example, 20000 remaining nodes raise it
                                // to 30000.
                                if (nodes.size() > consolidationThreshold) {
                                    consolidationThreshold = (int) (nodes.size() * 1.5);
                                }
                            }
                        } finally {
                            consolidating.set(false);
                        }
                    }
                };
                consolidator.start();
            } catch (Throwable t) {
                t.printStackTrace();
                consolidating.set(false);
            }
        }
    }

    /**
     * Sums getTimeOfKind(4) per descriptor, finds the median of those sums, and moves every sample
     * whose descriptor sum is at or below the median into grouped entries. Groups from earlier
     * runs seed the map, so they keep accumulating.
     */
    private void consolidate() {
        try {
            Map<Descriptor, Total> sums = new HashMap<>();
            for (Metric sample : nodes.values()) {
                Descriptor node = sample.getNode();
                Total total = sums.get(node);
                if (total == null) {
                    total = new Total();
                    sums.put(node, total);
                }
                total.value += sample.getTimeOfKind(4);
            }

            // With fewer than two descriptors there is nothing to compare, so no sample is moved.
            if (sums.size() < 2) {
                return;
            }
            long[] times = new long[sums.size()];
            int index = 0;
            for (Total time : sums.values()) {
                times[index++] = time.value;
            }
            Arrays.sort(times);
            // Takes the lower middle element. Four sorted sums 5, 10, 20, 40 give index 1, a
            // median of 10, so the descriptors summing to 5 and 10 are folded. Five sums give
            // index 2.
            long median = times[(times.length / 2) - (times.length % 2 == 0 ? 1 : 0)];
            Map<Metric, Metric> nodes = new HashMap<>();
            for (Metric node : consolidatedNodes) {
                nodes.put(node, node);
            }
            for (Iterator<Metric> iterator = this.nodes.values().iterator(); iterator.hasNext();) {
                Metric node = iterator.next();
                Total total = sums.get(node.getNode());
                // A descriptor absent from sums belongs to a sample inserted after the summing
                // loop, and that sample is left in place.
                if (total == null) {
                    continue;
                }
                if (total.value <= median) {
                    mergeIntoGroup(nodes, node);
                    iterator.remove();
                }
            }
            // The new array is published in one assignment, so visitNodes and writeAllNodes see
            // either the old groups or the new ones.
            consolidatedNodes = nodes.values().toArray(new Metric[0]);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * False whenever dropStacks is set, even if groups exist.
     */
    public boolean hasConsolidated() {
        return !dropStacks && consolidatedNodes.length > 0;
    }

    /**
     * The lookup key is a fresh NodeWithId carrying the sample's kind and time, plus its hit count
     * under dropStacks. Samples whose key matches an existing group under Metric's equality are
     * added into it. A new group starts at count 0, so its count comes only from the add calls.
     */
    private void mergeIntoGroup(Map<Metric, Metric> sumMap, Metric node) {
        Metric consolidated = new NodeWithId(node.getKind());
        consolidated.setTime(node.getTime());
        if (dropStacks) {
            consolidated.setHitCount(node.getHitCount());
        }
        Metric existing = sumMap.get(consolidated);
        if (existing == null) {
            existing = consolidated;
            consolidated.setCount(0);
            sumMap.put(existing, existing);
        }
        existing.add(node);
    }

    public boolean isDetailedMode() {
        return detailedMode;
    }

    public void recordSample(Metric sample, boolean inactive) {
        if (sample.getTimestamp() > ErrorReporter.lastResetTime) {
            // Inactive samples are also reported to ErrorReporter while the agent is attached and
            // enabled. Every sample that passes the timestamp check then goes through addEvent.
            if (inactive && AgentBootstrap.isAttached() && CallAgent.isEnabled()) {
                ErrorReporter.recordMetric(sample);
            }

            addEvent(sample);
        }
    }

    @Override
    public void recordEvent(AgentBridge callback, Metric sample) {
        // detailedMode is used as the inactive flag.
        recordSample(sample, detailedMode);
    }

    public void setSamplingInterval(int samplingInterval) {
        synchronized (lock) {
            // Once setStopped has run, the interval and the buffer limits no longer change.
            if (!disabled) {
                this.samplingInterval = samplingInterval;
                if (primaryBuffer != null) {
                    primaryBuffer.setLimit(samplingInterval);
                }
                if (secondaryBuffer != null) {
                    secondaryBuffer.setLimit(samplingInterval);
                }
                if (flushQueue != null) {
                    flushQueue.setLimit(samplingInterval);
                }
            }
        }
    }

    @Override
    public boolean isRecording() {
        return recordEvents;
    }

    @Override
    public boolean isProfiling() {
        return recordDetails;
    }

    public ThreadContext getState() {
        return ThreadContext.getCurrent();
    }

    @Override
    public ClassRegistry getStatistics() {
        return ClassRegistries.getInstance();
    }

    public void fail(Throwable throwable) throws Throwable {
        ErrorReporter.handleErrorRethrow(throwable, true);
    }

    @Override
    public Object resolveValue(Object value) {
        return ErrorReporter.descriptorFor(value);
    }

    @Override
    public void removeEvent(Metric event) {
        ThreadContext sampler = ThreadContext.getCurrent();
        sampler.fillSample(event);
    }

    /**
     * currentMode is 0 in detailed mode and initialMode otherwise, so it selects which range of
     * thread values is filled.
     */
    @Override
    public void finishEvent(Metric event) {
        ThreadContext sampler = ThreadContext.getCurrent();
        sampler.fillSampleRange(event, currentMode);
    }

    @Override
    public void updateEvent(Metric event) {
        ThreadContext sampler = ThreadContext.getCurrent();
        sampler.fillSampleRange(event, 0);
    }

    /**
     * Fills the per-thread scratch metric with the current thread values and takes the difference
     * into event. endNodeWithMode does the same for a chosen mode, passing true to diffFrom.
     */
    @Override
    public void startEvent(Metric event) {
        Metric temporary = ErrorReporter.threadScratch.get();
        ThreadContext.getCurrent().fillSample(temporary);
        event.diffFrom(temporary, false);
    }

    public void endNodeWithMode(Metric sample, int mode) {
        Metric temporary = ErrorReporter.threadScratch.get();
        ThreadContext.getCurrent().fillSampleRange(temporary, mode);
        sample.diffFrom(temporary, true);
    }

    public boolean isCompleted() {
        return CallAgent.isEnabled();
    }

    public boolean isCollecting() {
        return CallAgent.isCallbacksEnabled();
    }

    /**
     * Switching off only clears recording, keeping buffers and nodes for the next snapshot, and
     * marks a change when asked to. Switching on from off discards aggregated nodes, buffers, open
     * nodes and the samplers' pending events, then allocates fresh buffers. For example, an
     * interval of 1000 gives 1000 slots in primaryBuffer and 4000 in secondaryBuffer and
     * flushQueue.
     */
    public final void setRecording(boolean recording2, boolean events, boolean details, boolean firePropertyChange,
            ThreadContext[] samplers) {
        if (probe instanceof MetricHandle) {
            ((MetricHandle) probe).setRecording(recording2, events, details);
        }
        if (!recording2) {
            synchronized (lock) {
                boolean wasRecording = recording;
                recording = false;
                if (wasRecording && firePropertyChange) {
                    changedEvents = recordEvents;
                    changedDetails = recordDetails;
                    changedSinceSnapshot = true;
                }
            }
        } else {
            synchronized (lock) {
                recordEvents = events;
                recordDetails = details;
                if (!recording) {
                    clearNodes();
                    primaryBuffer = null;
                    secondaryBuffer = null;
                    flushQueue = null;
                    nodesById.clear();
                    if (samplers != null) {
                        for (ThreadContext sampler : samplers) {
                            sampler.takePending(this);
                        }
                    }
                }
                if (primaryBuffer == null) {
                    primaryBuffer = new BoundedList(samplingInterval);
                }
                if (secondaryBuffer == null) {
                    secondaryBuffer = new BoundedList(samplingInterval * 4);
                }
                if (flushQueue == null) {
                    flushQueue = new BoundedQueue<>(samplingInterval * 4);
                }
                boolean wasRecording = recording;
                recording = true;

                changedSinceSnapshot = true;
                statusRecording = true;
                if (events) {
                    statusEvents = true;
                }
                if (details) {
                    statusDetails = true;
                }
                changedEvents = events;
                changedDetails = details;

                // Telemetry storage is rebuilt only on the off-to-on transition, and only for
                // read-only metadata. The counters are zeroed and one empty CounterStack is
                // created per telemetry index.
                if (!wasRecording && metaData != null && metaData.getReadOnly()) {
                    int telemetrySize = metaData.getNextIndex();
                    if (telemetrySize > 0) {
                        if (metaData.getValueCount() > 0) {
                            if (probe instanceof TelemetryFiller) {
                                longTelemetry = new long[metaData.getValueCount()];
                            } else if (probe instanceof Recorder) {
                                intTelemetry = new int[metaData.getValueCount()];
                            }
                        }
                        resetCounters(invocationCounts);
                        resetCounters(sumCounts);
                        resetCounters(sumTimes);
                        counterBuffers = new CounterStack[telemetrySize];
                        for (int i = 0; i < counterBuffers.length; i++) {
                            counterBuffers[i] = new CounterStack();
                        }
                    }
                }
            }
        }
    }

    /**
     * A null array is skipped, which covers metadata that never allocated counters.
     */
    private static void resetCounters(AtomicIntegerArray counters) {
        if (counters != null) {
            for (int j = 0; j < counters.length(); j++) {
                counters.set(j, 0);
            }
        }
    }

    /**
     * Scans nodeByKey for the first entry with this control id and returns the size of its key.
     * Returns 0 when no entry matches.
     */
    public long getValueForId(int id) {
        for (Map.Entry<Object, NodeView> entry : nodeByKey.entrySet()) {
            if (entry.getValue().getControlId() == id) {
                return measure(entry.getKey());
            }
        }
        return 0L;
    }


    /**
     * Writes a leading flag. When exporting is on, it then writes true, the control id and the
     * size for each key of non-zero size, and ends with false.
     */
    public void writeValues(DataOutputStream out) throws IOException {
        final boolean exporting = exportEnabled && AgentBootstrap.isSizeRecordingAvailable();
        out.writeBoolean(exporting);
        if (!exporting) {
            return;
        }
        for (Map.Entry<Object, NodeView> entry : nodeByKey.entrySet()) {
            long size = measure(entry.getKey());
            if (size != 0L) {
                out.writeBoolean(true);
                out.writeInt(entry.getValue().getControlId());
                out.writeLong(size);
            }
        }
        out.writeBoolean(false);
    }

    private static long measure(Object object) {
        long size = 0L;
        if (object != null) {
            size = AgentBootstrap.getObjectSize(object, object.getClass() == CLASS_TYPE);
        }
        return size;
    }

    /**
     * With writeTelemetry, the buffers and queue are taken and replaced under the lock, open nodes
     * are written consuming their changes, and the taken buffers and samplers' pending lists are
     * written after the lock is released. Without it, everything is written under the lock and
     * nothing is consumed. Both branches end with false, the summed buffer totals and the probe's
     * special data.
     */
    public void writeSnapshot(DataOutputStream out,
                              byte[] buffer,
                              Writer2 telemetryWriter,
                              boolean writeTelemetry,
                              Cache<Descriptor> treeCache,
                              ThreadContext[] samplers, long ts) throws IOException {
        StateDefinition state = metaData == null ? null : metaData.getMeta();
        long total = 0L;
        NodeHeader.writeHeader(metaData, out);
        if (writeTelemetry) {
            BoundedList[] pendingSeconday = null;
            BoundedQueue<ControlObject> flushed;
            SampleCollector primary;
            SampleCollector secondary;
            synchronized (lock) {
                flushed = flushQueue;
                primary = primaryBuffer;
                secondary = secondaryBuffer;
                if (samplers != null) {
                    pendingSeconday = new BoundedList[samplers.length];
                    for (int i = 0; i < samplers.length; i++) {
                        ThreadContext sampler = samplers[i];
                        pendingSeconday[i] = sampler.takePending(this);
                    }
                }
                // The field is replaced with the result of copy(), while the local variable keeps
                // the buffer being written.
                primaryBuffer = (primaryBuffer == null) ? null : primaryBuffer.copy();
                secondaryBuffer = (secondaryBuffer == null) ? null : secondaryBuffer.copy();
                // A new empty queue of the same capacity replaces the one being written.
                this.flushQueue = this.flushQueue == null ? null
                                                          : new BoundedQueue<ControlObject>(flushQueue.getCapacity());

                // consume=true makes writeNodes skip nodes whose isChanged() is false.
                writeNodes(out, treeCache, metaData, nodesById.values(), true);

                // When not recording, open nodes are forgotten after they are written.
                // findOrCreateNode can revive them later if they reappear.
                if (!recording && nodesById.size() > 0) {
                    nodesById.clear();
                }
            }
            writeNodes(out, treeCache, metaData, flushed, false);
            total += writeBuffer(secondary, state, buffer, telemetryWriter, out, treeCache);
            total += writeBuffer(primary, state, buffer, telemetryWriter, out, treeCache);
            if (pendingSeconday != null) {
                for (BoundedList events : pendingSeconday) {
                    total += writeBuffer(events, state, buffer, telemetryWriter, out, treeCache);
                }
            }
        } else {
            synchronized (lock) {
                writeNodes(out, treeCache, metaData, nodesById.values(), false);
                writeNodes(out, treeCache, metaData, flushQueue, false);
                total += writeBuffer(secondaryBuffer, state, buffer, telemetryWriter, out, treeCache);
                total += writeBuffer(this.primaryBuffer, state, buffer, telemetryWriter, out, treeCache);
                if (samplers != null) {
                    for (ThreadContext sampler : samplers) {
                        total += sampler.writeEntry(this, state, buffer, telemetryWriter, out, treeCache);
                    }
                }
            }
        }

        out.writeBoolean(false);
        out.writeLong(total);
        writeSpecial(out, buffer, telemetryWriter, metaData, treeCache, ts);
    }

    protected void writeSpecial(
            DataOutputStream out,
            byte[] buffer,
            Writer2 telemetryWriter,
            ProbeDescriptor d,
            Cache<Descriptor> treeCache, long ts) throws IOException {
        if (probe instanceof MetricHandle) {
            ((MetricHandle) probe).writeSpecialData(buffer, telemetryWriter, d, out,
                    treeCache, ts);
        }
    }

    /**
     * Writes true and then the node for each entry, and finishes with false. A null collection
     * writes only the false.
     */
    private void writeNodes(DataOutputStream out, Cache<Descriptor> treeCache,
            ProbeDescriptor metaData,
            Collection<ControlObject> nodes, boolean consume) throws IOException {
        if (nodes != null) {
            for (ControlObject node : nodes) {
                if (consume && !node.isChanged()) {
                    continue;
                }
                out.writeBoolean(true);
                node.write(out, metaData, treeCache, consume);
            }
        }
        out.writeBoolean(false);
    }

    /**
    * Writes the events of a buffer, passing them and their secondary events
    * to the telemetry writer if one is given.
    *
    * @return The total of the buffer, or 0 if there is no buffer
    * @throws java.io.IOException
    */
   public long writeBuffer(SampleCollector b, StateDefinition state, byte[] scratch,
           Writer2 telemetryWriter, DataOutputStream out, Cache<Descriptor> treeCache) throws IOException {
       long result = 0L;
       if (b != null) {
           // Each event is preceded by true. writeSnapshot writes the closing false once all
           // buffers are done.
           for (BaseProbeEvent t : b) {
               out.writeBoolean(true);
               t.write(out, scratch, state, treeCache);
               if (telemetryWriter != null) {
                   telemetryWriter.recordTelemetry(t);
                   SecondaryEvent[] secondary = t.getSecondaryEvents();
                   if (secondary != null) {
                       for (SecondaryEvent s : secondary) {
                           telemetryWriter.recordTelemetry(s);
                       }
                   }
               }
           }
           result = b.getTotal();
       }
       return result;
   }

    /**
     * Sets recording from captureArguments and events from captureReturn, always enables details
     * and marks the change, and then enables each listed listener as a monitor.
     */
    public void applyConfig(String flagsAndListeners) {
        ProbeFlags flags = ProbeConfigRegistry.INSTANCE.getFlags(flagsAndListeners);
        setRecording(flags.captureArguments, flags.captureReturn, true, true, null);
        for (ListenerEntry entry : ProbeConfigRegistry.INSTANCE.getListeners(flagsAndListeners)) {
            this.setMonitor(entry.listener, entry.notifyOnEnter, entry.notifyOnExit);
        }
    }

    /**
     * Stops recording and discards all recorded data and monitors.
     *
     */
    public void reset() {
        // Buffers, open nodes and counters are dropped under the lock, so a subsequent
        // setRecording(true) reallocates them.
        synchronized (lock) {
            recording = false;
            primaryBuffer = null;
            secondaryBuffer = null;
            nodesById.clear();
            flushQueue = null;
            counterBuffers = null;
            clearNodes();
        }
        // Monitors and dispatcher listeners are cleared under the registeredMonitors lock, held
        // separately from the buffer lock.
        synchronized (registeredMonitors) {
            retiredMonitors.clear();
            registeredMonitors.clear();
            hotspotTracker.reset();
            controlIdTracker.reset();
            controlDescriptionTracker.reset();
        }
    }

    /**
     * Samples every open node with the given time while recording and while the owner is not
     * disabled. Any Throwable is swallowed, so a failing node ends that round.
     */
    public void updateValues(long ts) {
        try {
            if (!recording || owner.getState() == InstrumentationState.DISABLED) {
                return;
            }
            for (ControlObject node : nodesById.values()) {
                if (node == null) {
                    continue;
                }
                node.sample(ts, collectStackTrace);
            }
        } catch (Throwable t) {
            // ignored
        }
    }

    public void expungeStale() {
        if (probe instanceof MetricHandle) {
            ((MetricHandle) probe).expungeStaleEntries();
        }
        // for side effect
        nodeByKey.containsKey(new Object());
    }

    /**
     * checkMonitorSupport runs first and can throw before anything changes. Enabling an already
     * registered monitor returns early, and the listener is added to the dispatcher after the map
     * lock is released. Disabling removes the monitor and, with keepData, keeps it in
     * retiredMonitors so writeMonitors writes its data once more.
     */
    public void setMonitor(TrackingInfo f, boolean enabled, boolean keepData) {
        ControlSource containerType = f.getObjectType();
        MetricType sampleType = f.getValueType();
        String[] desc = f.getDescription();
        checkMonitorSupport(containerType, sampleType);
        if (enabled) {
            statusRequested = true;
            ProbeStats monitor;
            synchronized (registeredMonitors) {
                if (registeredMonitors.containsKey(f)) {
                    return;
                }
                monitor = new ProbeStats(f, metaData);
                registeredMonitors.put(f, monitor);
            }
            if (containerType == ControlSource.HOTSPOT) {
                hotspotTracker.addListeners(desc, monitor);
            } else if (containerType == ControlSource.CONTROL_OBJECT_FROM_DESCRIPTION) {
                controlDescriptionTracker.addListeners(desc, monitor);
            } else if (containerType == ControlSource.CONTROL_OBJECT_FROM_ID) {
                controlIdTracker.addListeners(desc, monitor);
            }
        } else {
            ProbeStats monitor;
            synchronized (registeredMonitors) {
                monitor = registeredMonitors.remove(f);
            }
            if (monitor != null) {
                if (containerType == ControlSource.HOTSPOT) {
                    hotspotTracker.removeListeners(desc, monitor);
                } else if (containerType == ControlSource.CONTROL_OBJECT_FROM_DESCRIPTION) {
                    controlDescriptionTracker.removeListeners(desc, monitor);
                } else if (containerType == ControlSource.CONTROL_OBJECT_FROM_ID) {
                    controlIdTracker.removeListeners(desc, monitor);
                }
                if (keepData) {
                    synchronized (registeredMonitors) {
                        retiredMonitors.add(monitor);
                    }
                }
            }
        }
    }

    /**
     * Hotspot monitors never accept throughput. With metadata, throughput needs a throughput-kind
     * state, and the container type must be listed in the metadata flags.
     */
    private void checkMonitorSupport(ControlSource containerType, MetricType sampleType) {
        if (containerType == ControlSource.HOTSPOT) {
            if (sampleType == MetricType.THROUGHPUT) {
                throw new IllegalArgumentException("throughput not available for hotspots");
            }
        }
        if (metaData != null) {
            if (sampleType == MetricType.THROUGHPUT) {
                if (metaData.getMeta().getKind() != EventType.THROUGHPUT) {
                    throw new IllegalArgumentException("throughput not available");
                }
            }
            if (!metaData.getFlags().contains(containerType)) {
                throw new IllegalArgumentException(containerType + " not available");
            }
        }
    }

    /**
     * Returns true if any monitor was flushed or telemetry was filled. expungeStale runs on every
     * call, even when not recording.
     */
    public boolean flushMonitors(int changedBits) {
        boolean result = false;
        if (recording && owner.getState() != InstrumentationState.DISABLED) {
            synchronized (registeredMonitors) {
                for (ProbeStats monitor : registeredMonitors.values()) {
                    monitor.flush(changedBits);
                    result = true;
                }
            }
            if (counterBuffers != null && counterBuffers.length > 0) {
                // Change bits are saved only when the first stack is empty, that is, at the start
                // of a batch that has not been written yet.
                if (counterBuffers[0].size() == 0) {
                    pendingFlags = changedBits;
                }
                try {
                    fillTelemetry();
                    result = true;
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        expungeStale();
        return result;
    }

    /**
     * The probe first writes its current values into the telemetry array. Then each column with an
     * index of at least 0 pushes one value to its stack, and counters are read and zeroed in the
     * same step.
     */
    public void fillTelemetry() {
        if (counterBuffers != null && counterBuffers.length > 0) {
            synchronized (lock) {
                if (intTelemetry != null) {
                    ((Recorder) probe).record(owner, intTelemetry);
                } else if (longTelemetry != null) {
                    ((TelemetryFiller) probe).fillTelemetryData(owner, longTelemetry);
                }
                // counter advances only for type 1 columns, so the probe's values are taken in the
                // order those columns appear.
                int counter = 0;
                for (ColumnDescriptor counterDescriptor : metaData.getColumns()) {
                    if (counterDescriptor.getIndex() > -1) {
                        switch (counterDescriptor.getType()) {
                            case 1: {
                                int result = 0;
                                if (intTelemetry != null) {
                                    result = intTelemetry[counter++];
                                    // Integer.MIN_VALUE, or Long.MIN_VALUE for longs, is written
                                    // as 0.
                                    if (result == Integer.MIN_VALUE) {
                                        result = 0;
                                    }
                                } else if (longTelemetry != null) {
                                    long cd = longTelemetry[counter++];
                                    result = cd == Long.MIN_VALUE ? 0 : (int) cd;
                                }
                                counterBuffers[counterDescriptor.getIndex()].push(result);
                            }
                                break;
                            case 2: {
                                // A type 2 column records how many nodes are open.
                                counterBuffers[counterDescriptor.getIndex()].push(nodesById == null ? 0 : nodesById.size());
                            }
                                break;
                            case 4: {
                                counterBuffers[counterDescriptor.getIndex()].push(sumCounts.getAndSet(counterDescriptor.getIndex(), 0));
                            }
                                break;
                            case 5: {
                                int count = invocationCounts.getAndSet(counterDescriptor.getIndex(), 0);
                                int sum = sumTimes.getAndSet(counterDescriptor.getIndex(), 0);
                                if (count > 0) {
                                    // Average time per call in integer division. For example, 4
                                    // calls totalling 10 push 2, and a round with no calls pushes
                                    // 0.
                                    counterBuffers[counterDescriptor.getIndex()].push(sum / count);
                                } else {
                                    counterBuffers[counterDescriptor.getIndex()].push(0);
                                }
                            }
                                break;
                            case 3: {
                                counterBuffers[counterDescriptor.getIndex()].push(invocationCounts.getAndSet(counterDescriptor.getIndex(), 0));
                            }
                                break;
                            default:
                                counterBuffers[counterDescriptor.getIndex()].push(0);
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes pendingFlags, then the counter stacks, then true plus data for each live and each
     * retired monitor, and finally false. With overflow, the stacks, pendingFlags and retired
     * monitors are consumed.
     */
    public void writeMonitors(DataOutputStream out, boolean overflow)
            throws IOException {
        out.writeInt(pendingFlags);
        writeCounters(out, counterBuffers, overflow);
        if (overflow) {
            pendingFlags = 0;
        }
        synchronized (registeredMonitors) {
            for (ProbeStats monitor : registeredMonitors.values()) {
                out.writeBoolean(true);
                monitor.write(out, overflow);
            }
            for (ProbeStats monitor : retiredMonitors) {
                out.writeBoolean(true);
                monitor.write(out, overflow);
            }
            if (overflow) {
                retiredMonitors.clear();
            }
            out.writeBoolean(false);
        }
    }

    /**
     * Reads the layout writeCounters produces: a stack count, then a length and that many ints for
     * each stack. A count of 0 gives an empty array.
     */
    public static CounterStack[] readCounters(DataInput in) throws IOException {
        int size = in.readInt();
        CounterStack[] result = new CounterStack[size];
        for (int i = 0; i < size; i++) {
            int bufferSize = in.readInt();
            result[i] = new CounterStack(bufferSize);
            for (int j = 0; j < bufferSize; j++) {
                result[i].push(in.readInt());
            }
        }
        return result;
    }

    public static void writeCounters(DataOutput out, CounterStack[] buffers, boolean consume) throws IOException {
        // A null array is written as a count of 0, so readCounters returns an empty array rather
        // than null.
        if (buffers == null) {
            out.writeInt(0);
        } else {
            out.writeInt(buffers.length);
            for (CounterStack buffer : buffers) {
                out.writeInt(buffer.size());
                for (int i = 0; i < buffer.size(); i++) {
                    out.writeInt(buffer.get(i));
                }
                if (consume) {
                    buffer.clear();
                }
            }
        }
    }

    public boolean hasData() {
        // && binds tighter than ||, so this is true when the first stack holds values or any
        // monitor, live or retired, exists.
        return counterBuffers != null && counterBuffers.length > 0 && counterBuffers[0] != null
                && counterBuffers[0].size() > 0 || registeredMonitors.size() > 0 || retiredMonitors.size() > 0;
    }

    public boolean isDirty(boolean statusOnly) {
        // The ternary binds looser than ||, so the full form returns recording ||
        // changedSinceSnapshot.
        return statusOnly ? statusRecording : recording || changedSinceSnapshot;
    }

    public void writeDirtyFlags(DataOutputStream out, boolean statusOnly)
            throws IOException {
        if (statusOnly) {
            out.writeBoolean(statusRecording);
            out.writeBoolean(statusEvents);
            out.writeBoolean(statusDetails);
            out.writeBoolean(statusRequested);
        } else {
            out.writeBoolean(recording);
            out.writeBoolean(changedSinceSnapshot);

            out.writeBoolean(recordEvents);
            out.writeBoolean(changedEvents);
            // The short tells the reader whether the detail flags follow: 1 means two more
            // booleans, 0 means none.
            if (metaData != null && metaData.getChildren().size() > 0) {
                out.writeShort(1);
                out.writeBoolean(recordDetails);
                out.writeBoolean(changedDetails);
            } else {
                out.writeShort(0);
            }

            // Only the full form clears the change marks. The status form leaves every flag as it
            // was.
            changedSinceSnapshot = false;
            changedEvents = false;
            changedDetails = false;
        }
    }

    public void clearNodes() {
        synchronized(lock) {
            nodes.clear();
            consolidatedNodes = new Metric[0];
        }
    }

    /**
     * Live samples are visited first and then the consolidated groups, without taking the lock.
     */
    public void visitNodes(Visitor visitor) {
        for (Metric node : nodes.values()) {
            visitor.visit(node);
        }
        for (Metric node : consolidatedNodes) {
            visitor.visit(node);
        }
    }

    /**
     * Samples with a count of 0 are skipped. The list ends with false, followed by
     * hasConsolidated().
     */
    public void writeAllNodes(DataOutputStream output) throws IOException {
        for (Metric node : nodes.values()) {
            writeNode(output, node);
        }
        for (Metric node : consolidatedNodes) {
            writeNode(output, node);
        }
        output.writeBoolean(false);
        output.writeBoolean(hasConsolidated());
    }

    private void writeNode(DataOutputStream output, Metric sample) throws IOException {
        if (sample.getCount() > 0) {
            output.writeBoolean(true);
            sample.writeWithChildren(output, metaData.getExpanded());
        }
    }

    /**
     * oldIds and newIds are paired by position. A lookup result of 0 is taken to mean "no new id".
     * Each remapped sample is taken out of the map before its hit count changes and put back
     * afterwards. keepInPlace reinserts through insertNode, merging with an equal sample but never
     * starting consolidation, while otherwise put replaces any equal entry.
     */
    public void remapNodeIds(int[] oldIds, int[] newIds, boolean keepInPlace) {
        ResultCache lookup = new ArrayResultCache();
        for (int i = 0; i < oldIds.length; i++) {
            lookup.put(oldIds[i], newIds[i]);
        }
        List<Metric> movedNodes = new ArrayList<>();
        for (Iterator<Metric> iterator = nodes.values().iterator(); iterator.hasNext();) {
            Metric sample = iterator.next();
            if (sample != null && !(skipUnresolved && sample.isInactive())) {
                int newId = lookup.get(sample.getHitCount());
                if (newId != 0) {
                    iterator.remove();
                    sample.setHitCount(newId);
                    movedNodes.add(sample);
                }
            }
        }
        for (int i = 0; i < movedNodes.size(); i++) {
            Metric sample = movedNodes.get(i);
            if (keepInPlace) {
                insertNode(sample, false);
            } else {
                nodes.put(sample, sample);
            }
        }
    }

    /**
     * Detailed mode sets currentMode to 0, which finishEvent uses, and makes recordEvent treat
     * samples as inactive.
     */
    public void setDetailedMode(boolean detailedMode) {
        currentMode = detailedMode ? 0 : initialMode;
        this.detailedMode = detailedMode;
    }

    /**
     * Samples already stored get the labels now. Samples inserted later get them in registerEvent
     * or insertNode.
     */
    public void setLabels(ConcurrentHashMap<String, Descriptor> labels) {
        this.labels = labels;
        for (Metric node : nodes.values()) {
            node.collectNodes(labels);
        }
    }

    public void clearLabels() {
        this.labels = null;
    }

    public boolean isMarkedSuspended() {
        return suspended;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    /**
     * Moves this recorder's pending events from one thread context into primaryBuffer and adds
     * that list's total. When primaryBuffer is null, removePending is not called and the events
     * stay with the context.
     */
    public void collectFromSampler(ThreadContext result) {
        synchronized (lock) {
            if (primaryBuffer != null) {
                BoundedList pending = result.removePending(this);
                if (pending != null) {
                    for (BaseProbeEvent sample : pending) {
                        primaryBuffer.collect(sample);
                    }
                    primaryBuffer.setTotal(primaryBuffer.getTotal() + pending.getTotal());
                }
            }
        }
    }

    /**
     * Also sets samplingInterval to 0, which later calls to setSamplingInterval cannot change.
     */
    public void setStopped(boolean stopped) {
        this.disabled = stopped;
        samplingInterval = 0;
    }

    public void setCollectStackTrace(boolean collectStackTrace) {
        this.collectStackTrace = collectStackTrace;
    }

    /**
     * Set for probes registered from custom providers and user scripts.
     */
    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Script probes are named "script.<n>" (ProbeRegistry.nextScriptName).
     */
    public boolean isScripted() {
        // Falls back to the owner's name when no name was set.
        String probeName = name != null ? name : owner == null ? null : owner.getName();
        return probeName != null && probeName.startsWith("script.");
    }

    /**
     * True once the recorder was stopped.
     */
    public boolean isDisabled() {
        return disabled;
    }

    /**
     * Whether recording is on, whatever the event and detail flags.
     */
    public boolean isEnabled() {
        return recording;
    }

    public void setExportEnabled(boolean exportEnabled) {
        this.exportEnabled = exportEnabled;
    }

    /**
     * Returns true only if the key had no entry. An existing entry, including a sentinel, is never
     * replaced.
     */
    public boolean registerIfAbsent(Object value, NodeView node) {
        NodeView view = nodeByKey.get(value);
        if (view == null) {
            nodeByKey.put(value, node);
            return true;
        } else {
            return false;
        }
    }

    /**
     * A consolidated group entry. Its descriptor is the fixed consolidated descriptor, and its
     * kind is copied from the samples it absorbs.
     */
    public static class NodeWithId extends Metric {
        private final int kind;

        public NodeWithId(int kind) {
            super(Descriptor.CONSOLIDATED_ENTRY);
            this.kind = kind;
        }

        @Override
        public int getKind() {
            return kind;
        }

    }

    /**
     * Changes the threshold for every recorder at once. The consolidator can later raise it again.
     */
    public static void setConsolidationThreshold(int threshold) {
        consolidationThreshold = threshold;
    }

    public static void setDropStacks(boolean dropStacks) {
        DataRecorder.dropStacks = dropStacks;
    }

    /**
     * While paused, no consolidator thread is started. Inserts continue, and the check runs again
     * on the next insert after resuming.
     */
    public void setConsolidationPaused(boolean consolidationPaused) {
        this.consolidationPaused = consolidationPaused;
    }
}
