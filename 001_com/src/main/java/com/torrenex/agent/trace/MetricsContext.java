/*
 * Tracks the transactions running on one thread and attaches probe and metric data to them.
 * startTransaction pushes a SampleSlot onto entryStack and links it to a node in the tree under
 * rootTree, and stopTransaction pops it. Probe callbacks (fillFooter, recordPayload, recordProbe,
 * getTracker) bind their data to the top entry's node and copy it to any entries that have a live
 * overdue sample. A sampler thread drives checkSampling, collectSampledEntries and markOverdue. A
 * reporting path calls exportTrees and flushCounters, which drain the trees, timers, attributes
 * and counters and start a new interval. Most of these methods synchronize on threadLock.
 */
package com.torrenex.agent.trace;

import com.torrenex.agent.AgentConfig;
import com.torrenex.agent.CallTreeRegistry;
import com.torrenex.agent.base.AgentBridge;
import com.torrenex.agent.base.flags.MetricId;
import com.torrenex.agent.base.probe.SpanHandle;
import com.torrenex.agent.base.calltree.MetricKey;
import com.torrenex.agent.base.interception2.DataRecorder;
import com.torrenex.agent.base.metrics.CompositeMetric;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.util.collections.primitive.IdentityMap;
import com.torrenex.agent.base.util.log.LogCategory2;
import com.torrenex.agent.calltree.CallTreeNode;
import com.torrenex.agent.calltree.SampleContext;
import com.torrenex.agent.calltree.SamplerThread;
import com.torrenex.agent.callee.DevOpsHandler;
import com.torrenex.agent.callee.JvmtiCallee;
import com.torrenex.agent.config.transactions.PolicyDef;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.sampling2.PolicyEvaluator;
import com.torrenex.agent.probe.AggregatingPayload;
import com.torrenex.agent.probe.Payload;
import com.torrenex.agent.probe.Recorder;
import com.torrenex.agent.profiler.JvmtiRecorder;
import com.torrenex.agent.result.EndUserTransactionStats;
import com.torrenex.agent.sampling.AggregatingVisitor;
import com.torrenex.agent.sampling.IdentifiedSampler;
import com.torrenex.agent.sampling.MergingVisitor;
import com.torrenex.agent.sampling.SampleSource;
import com.torrenex.agent.sampling.Transaction;
import com.torrenex.agent.sampling.tree.TransactionTreePolicyType;
import com.torrenex.agent.util.LogFacade;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

public class MetricsContext implements AgentBridge, JvmtiCallee.JvmtiThreadManager {
    /**
     * How many unrecorded payloads recordProbe logs. The default of 0 means none are logged unless
     * configured.
     */
    private static final int unrecordedPayloadLogLimit = AgentConfig.getInt("logUnrecordedPayloads", 0);
    private static final boolean logUnrecordedPayloadTrace = AgentConfig.getBoolean("logUnrecordedPayloadTrace", true);
    /**
     * Static, so the log limit is shared by every context in the process rather than applied per
     * thread.
     */
    private static int unrecordedPayloadCount = 0;
    /**
     * When true, getTracker falls back to rootTree outside a transaction, so call sites still get
     * a probe index.
     */
    private static boolean allCallSites = AgentConfig.getBoolean("allCallSites", false);
    /**
     * Sizes pendingCounters. flushCounters walks the caller's array, so that array must not be
     * longer than this.
     */
    public static final int COUNTER_COUNT = 16;
    public static final int COUNTER_0 = 0;
    public static final int COUNTER_1 = 1;
    public static final int COUNTER_2 = 2;
    public static final int COUNTER_3 = 3;
    public static final int COUNTER_4 = 4;
    public static final int COUNTER_5 = 5;
    public static final int COUNTER_6 = 6;
    public static final int COUNTER_7 = 7;
    public static final int COUNTER_8 = 8;
    public static final int COUNTER_9 = 9;
    public static final int COUNTER_10 = 10;
    public static final int COUNTER_11 = 11;
    public static final int COUNTER_12 = 12;
    public static final int COUNTER_13 = 13;
    public static final int COUNTER_14 = 14;
    public static final int COUNTER_15 = 15;
    /**
     * Updated only by Aggregator.onRecorded under threadLock, and moved into the caller's totals
     * by flushCounters.
     */
    private final long[] pendingCounters = new long[COUNTER_COUNT];
    
    /**
     * Callback that receives the live pendingCounters array so it can count the metric. It always
     * runs while threadLock is held.
     */
    public static interface Aggregator {
        void onRecorded(long pendingCounters[], Metric data, boolean recorded);
    }
    
    /**
     * Cap on the ids returned by getSamplingTransactionIds. Its array has one extra slot at index
     * 0 that holds the count.
     */
    public static final int MAX_SAMPLED_IDS = 10;

    /**
     * Single lock to ensure that all sampling + reporting activity is thread-safe
     */
    private final Object threadLock = new Object();

    /**
     * Root of the transaction tree for the current reporting interval. exportTrees replaces it
     * with a fresh root.
     */
    private Transaction rootTree = new Transaction();
    /**
     * Used only to build keys and to pass to the registry as a factory; it is never itself placed
     * in the tree.
     */
    private final Transaction nodeFactory = new Transaction();
    /**
     * Reusable lookup object whose name and type are overwritten on every start. Only the interned
     * copy is ever stored in a node.
     */
    private final SampleSource infoFactory = new SampleSource();
    /**
     * Scratch buffers refilled on each recordProbe call. They are reused, so they may only be
     * touched under threadLock.
     */
    private final Payload payloadBuffer = new Payload();
    private final AggregatingPayload nativePayloadBuffer = new AggregatingPayload();
    /**
     * Reusable visitor that updatePartialNode retargets on each call.
     */
    private final MergingVisitor visitorFactory = new MergingVisitor();
    /**
     * The same instance is returned by every getTracker call and overwritten each time. Callers
     * must read it before the next call on this context.
     */
    private final MetricId callSiteResult = new MetricId();

    /**
     * Keyed by the metric itself, so equal metrics land on one entry and are merged. exportTrees
     * drains it.
     */
    @GuardedBy("threadLock")
    private final Map<Metric, Metric> pendingAttributes = new HashMap<Metric, Metric>();

    /**
     * Open transactions on this thread. Frame 0 is the outermost and peek() returns the innermost.
     */
    private ProbeStack entryStack = new ProbeStack();
    /**
     * Set by initSamplingState and cleared whenever a transaction starts or stops, so sampling ids
     * are reported at most until the stack next changes.
     */
    private boolean samplingRequested = false;
    private long[] samplingIds;

    private Map<Object, Object> userData = new IdentityMap<Object, Object>();
    private IdentityHashMap<String, DevOpsHandler.CallSiteHandler[]> callSiteHandlers = new IdentityHashMap<String, DevOpsHandler.CallSiteHandler[]>();

    /**
     * Held weakly so this context does not keep a finished thread reachable.
     */
    private WeakReference<Thread> threadRef;
    /**
     * End-user timings by name, filled by addTimer and merged into the caller's map by
     * exportTrees.
     */
    private Map<String, EndUserTransactionStats> timers = new HashMap<String, EndUserTransactionStats>();
    /**
     * Counts of transaction paths that a policy judged overdue. Built by checkSampling and handed
     * to the metric visitor by exportTrees.
     */
    private Transaction pendingTree;
    /**
     * Number of stack entries whose overdueSample is set. It is raised when a sample is created
     * and lowered in finishEntry, and it lets forwardPayloads skip the stack scan when it is zero.
     */
    private int overdueCount = 0;
    /**
     * Set by the first transaction whose policy asks for end-user sampling while no other one is
     * recorded. It is cleared when that entry stops or by takeEndUserSamplingUrl.
     */
    private com.torrenex.agent.sampling.SampleSource endUserSamplingInfo;
    
    @GuardedBy("threadLock")
    private final StringPool stringPool = StringPool.instance();

    public MetricsContext(Thread thread) {
        this.threadRef = new WeakReference<Thread>(thread);
    }

    public Map<Object, Object> getUserData() {
        return userData;
    }

    public IdentityHashMap<String, DevOpsHandler.CallSiteHandler[]> getCallSiteHandlers() {
        return callSiteHandlers;
    }

    public Thread getThread() {
        return threadRef != null ? threadRef.get() : null;
    }

    /**
     * Adds each pending count into the caller's array and zeroes it. For example, pending [3,0]
     * and counters [10,5] become counters [13,5] and pending [0,0].
     */
    public void flushCounters(long[] counters) {
        synchronized (threadLock) {
            for (int i = 0; i < counters.length; i++) {
                counters[i] += pendingCounters[i];
                pendingCounters[i] = 0;
            }
        }
    }

    /**
     * Standard shared code for all possible transaction types. The non-applicable arguments will be null or zero.
     */
    private long startTransaction(String name, Object payload, TransactionType txType, 
        MetricKey key, boolean needsTree, PolicyDef policy, TransactionDef transactionDef, String usedGroup, int reentryAnnotationId) {
        // Any Throwable is printed and swallowed, so instrumented code never sees a failure here.
        // Every path returns Long.MAX_VALUE.
        try {
            synchronized (threadLock) {
                SampleSlot entry = entryStack.peek();
                // When an entry is already open, tryEnter decides whether this start nests: a
                // reentry only increments that entry's count and pushes nothing, so the matching
                // stop just decrements it.
                if (entry == null || entry.tryEnter(name, transactionDef, usedGroup, reentryAnnotationId)) {

                    Transaction parent = rootTree;
                    if (entry != null) {
                        parent = entry.tree;
                    }

                    // Nodes are first created under the PARTIAL type. updatePartialNode later
                    // merges each one into a sibling keyed by the final outcome.
                    com.torrenex.agent.sampling.Transaction result = (com.torrenex.agent.sampling.Transaction) parent.getChild(nodeFactory.keyFor(infoFactory.setNameAndType(name, txType.getId()), TransactionTreePolicyType.PARTIAL.getTypeString()));
                    com.torrenex.agent.sampling.SampleSource info;
                    com.torrenex.agent.sampling.Transaction treeNode;

                    if (result != null) {
                        // tree lookup will already have been interned, no point in
                        // re-doing it
                        info = result.getInfo();
                        treeNode = result;
                    } else {
                        // Interning happens only when a node is new, because infoFactory is reused
                        // scratch and must not be stored in the tree.
                        info = CallTreeRegistry.getInstance().internTransactionInfo(infoFactory);
                        treeNode = (Transaction) parent.createChild(nodeFactory.keyFor(info, TransactionTreePolicyType.PARTIAL.getTypeString()));
                    }

                    long now = System.nanoTime();

                    final PolicyEvaluator policyHandler;
                    if (policy == null || policy.getPolicyHandler() == null) {
                        policyHandler = null;
                    } else {
                        policyHandler = policy.getPolicyHandler();
                    }
                    
                    boolean signalsEndUserSampling = policyHandler != null 
                            && endUserSamplingInfo == null
                            && policyHandler.getPolicy().isEndUserSampling(info);
                    
                    if (signalsEndUserSampling) {
                        endUserSamplingInfo = info;
                    }

                    // A deadline of -1 means the entry is never sampled by deadline, and 0 means
                    // it is sampled at once. For a remote key with a non-zero timestamp the
                    // deadline is 0; a remote key with timestamp 0 keeps -1, and the policy
                    // threshold is then not consulted. checkSampling compares the deadline against
                    // elapsed System.nanoTime.
                    long deadline = -1;
                    if (key != null) {
                        if (key.getTimestamp() != 0) {
                            deadline = 0;
                        }
                    } else if (policyHandler != null) {
                        deadline = policyHandler.getSamplingThreshold(info);
                    }

                    if (LogFacade.isEnabled(LogCategory2.SAMPLING, 10)) {
                        LogFacade.log(LogCategory2.SAMPLING, 10, false, "sampling distance %s: %d\n", name, deadline);
                    }
                    // The argument order matches SampleSlot.reset: signalsEndUserSampling goes in
                    // the reportsTree position and key != null in the recordingEnabled position.
                    SampleSlot pushBuffer = entryStack.push(now, deadline, treeNode, policyHandler, needsTree, transactionDef, signalsEndUserSampling, key != null, usedGroup, reentryAnnotationId, payload);
                    
                    // With a deadline of 0 the overdue sample starts immediately, and the thread
                    // is registered with the sampler so the sample will be finished.
                    if (deadline == 0) {
                        pushBuffer.overdueSample = new SampleContext(now, key, payload);
                        overdueCount++;
                        SamplerThread.getInstance().addThread(this);
                    }
                    samplingRequested = false;
                }
            }
        } catch (Throwable t) {
        	t.printStackTrace();
        }
        return Long.MAX_VALUE;
    }

    /**
     * Starts a transaction identified only by name. The object payload and remote key are null.
     */
    public long startNamedTransaction(String name, TransactionType txType, boolean needsTree, PolicyDef policy, TransactionDef transactionDef,String usedGroup, int reentryAnnotationId) {
        return startTransaction(name, null, txType, null, needsTree, policy, transactionDef, usedGroup,reentryAnnotationId);
    }

    /**
     * Starts a transaction that carries an object payload, with no reentry group and no annotation
     * id.
     */
    public long startObjectTransaction(String name, Object object, TransactionType txType, boolean needsTree, PolicyDef policy, TransactionDef transactionDef) {
        return startTransaction(name, object, txType, null, needsTree, policy, transactionDef, null,0);
    }

    @Override
    public long enterIndexed(int transactionId, String object, int resultId, boolean needsTree) {
        // Indexed entry is not tracked and returns 0.
        return 0;
    }

    @Override
    public long enterNamed(String name, int resultId, boolean needsTree) {
        return 0;
    }

    @Override
    public long enterNode(MetricKey key, int resultId, boolean needsTree) {
        // A remote entry uses the key's compact string as its name and is started without a
        // policy, definition or tree request.
        return startTransaction(key.toCompactString(), null, TransactionType.REMOTE, key, false, null, null, null,0);
    }

    @Override
    public boolean releaseObject(long time, Object result) {
        // The time argument is ignored. A non-null result is treated as an exception unless a
        // policy reclassifies it.
        return stopTransaction(result);
    }

    // metric entry/exit

    @Override
    public void fillFooter(Metric metric, int metricType) {
        // Only Recorder metrics are bound, and they are bound to the current transaction.
        if (metric instanceof Recorder) {
            finishMetric((Recorder)metric, metric);
        }
    }

    @Override
    public void fillFromDescriptor(SpanHandle context, Metric metric, int metricType) {
        // A ProbeFrame that carries a tree (one captured with isAsync) binds the recorder to the
        // tree where the frame was captured. Frames without a tree, and other handles, fall back
        // to the current transaction.
        if (metric instanceof Recorder) {
            Recorder recorder = (Recorder)metric;
            if (context instanceof ProbeFrame) {
                ProbeFrame frame = (ProbeFrame)context;
                Transaction tree = frame.getContext();
                if (tree == null) {
                    finishMetric(recorder, metric);
                } else {
                    metric.setFromStats(frame);
                    metric.negateHitCount();
                    metric.setBlockTime(System.nanoTime());
                    recorder.setCurrent(tree, frame.isAsync());
                }
            } else {
                finishMetric(recorder, metric);
            }
        }
    }

    /**
     * The lock is held only to read the current entry; timestamps are taken after it is released.
     * The hit count becomes the negated tree id, or 0 when there is no transaction.
     */
    private void finishMetric(Recorder recorder, Metric metric) {
        Transaction tree = null;
        boolean isAsync = false;
        synchronized (threadLock) {
            SampleSlot entry = getCurrentEntry();
            if (entry != null) {
                tree = CallTreeRegistry.getInstance().attachToTree(getCurrentTree(), nodeFactory);
                isAsync = entry.recordingEnabled;
            }
        }
        long now = System.nanoTime();
        recorder.setCurrent(tree, isAsync);
        metric.setHitCount(tree != null ? tree.getId() : 0);
        metric.negateHitCount();
        metric.setCount(1);
        metric.setBlockTime(now);
        metric.setTimestamp(now);
    }

    /**
     * Returns a probe frame for the tree of the current transaction, or
     * {@code null} if there is no current transaction or its tree has no id.
     * If {@code isAsync} is {@code true}, the frame also carries the tree's
     * async info and the current time.
     */
    @Override
    @Nullable
    public SpanHandle captureFrame(boolean recordCurrent, boolean isAsync, int resultId) {
        // ensureId returning 0 means the tree has no usable id. Non-async frames carry no tree, so
        // fillFromDescriptor treats them like fillFooter.
        synchronized (threadLock) {
            SampleSlot entry = getCurrentEntry();
            if (entry == null) {
                return null;
            }
            Transaction tree = entry.tree;
            int probeIndex = CallTreeRegistry.getInstance().ensureId(tree, nodeFactory);
            if (probeIndex == 0) {
                return null;
            }
            if (isAsync) {
                return new ProbeFrame(probeIndex, tree, entry.recordingEnabled, System.nanoTime());
            } else {
                return new ProbeFrame(probeIndex, null, false, 0);
            }
        }
    }

    public boolean stopTransaction(Object result) {
        // Without a policy, any non-null result counts as an exception. This value is returned
        // even when no entry is popped.
        boolean isException = result != null;
        synchronized (threadLock) {
            long now = System.nanoTime();
            SampleSlot entry = entryStack.peek();
            // releaseEntry pops only when the last nested start has been matched. For example, a
            // start, a nested reentry start and one stop leave the entry open with a count of 1.
            if (entry != null && entry.releaseEntry()) {
                entryStack.pop();
                Transaction currentNode = entry.tree;
                long deltaTime = (now - entry.startTime);
                currentNode.addTime(deltaTime);
                currentNode.addCount(1);
                // Only the entry that claimed end-user sampling clears it, which frees the slot
                // for the next transaction.
                if (entry.reportsTree) {
                    endUserSamplingInfo = null;
                }
                String errorMessage = null;
                PolicyEventType eventType = null;
                boolean trackStats = false;

                PolicyEvaluator policyHandler = entry.getPolicyHandler();
                // The error message is taken first from the policy's view of the result, then from
                // a message recorded on the entry by reportWarningLogged or reportErrorLogged.
                if (policyHandler != null && currentNode.getInfo() != null) {
                    String usedError = policyHandler.getPolicy().getUsedError(result);
                    if (usedError != null) {
                        errorMessage = usedError;
                    } else {
                        errorMessage = entry.getErrorMessage();
                    }
                    eventType = policyHandler.classify(errorMessage, deltaTime, currentNode.getInfo());
                    trackStats = policyHandler.getPolicy().isSplitTree();
                    isException = eventType == PolicyEventType.ERROR;
                }
                // The event type is kept only for split-tree policies; otherwise the node is
                // merged as NORMAL.
                updatePartialNode(currentNode, errorMessage, trackStats ? eventType : null);
                // An entry the policy marked overdue finishes as OVERDUE whatever its
                // classification.
                finishEntry(now, entry.isOverdue() ? PolicyEventType.OVERDUE : eventType, entry);
                samplingRequested = false;
            }
            return isException;
        }
    }

    public void markOverdue(long now, SampleSlot entry) {
        synchronized (threadLock) {
            finishEntry(now, PolicyEventType.OVERDUE, entry);
        }
    }

    private void finishEntry(long now, PolicyEventType eventType, SampleSlot entry) {
        // Only entries with a live sample are finished. A null event is reported as NORMAL, and
        // the sampler is told whether other samples are still open on this thread.
        if (entry.overdueSample != null) {
            SamplerThread.getInstance().finishSample(this, eventType == null ? PolicyEventType.NORMAL : eventType, entry, now, hasOtherOverdue(entry));
            entry.overdueSample = null;
            // A deadline of -1 stops checkSampling from starting a second sample for the same
            // entry.
            entry.deadline = -1;
            if (overdueCount > 0) {
                overdueCount--;
            }
        }
    }

    /**
     * Scans the whole stack and ignores the given entry.
     */
    private boolean hasOtherOverdue(SampleSlot entry) {
        for (int i = 0; i < entryStack.size(); i++) {
            SampleSlot check = entryStack.getFrame(i);
            if (check != entry) {
                if (check.overdueSample != null) {
                    return true;
                }
            }
        }
        return false;
    }

    private void updatePartialNode(com.torrenex.agent.sampling.Transaction currentNode, String usedError, PolicyEventType eventType) {
        // Reference comparison with the PARTIAL type string, so only nodes created by
        // startTransaction are merged.
        if (currentNode.getPolicyTypeString() == TransactionTreePolicyType.PARTIAL.getTypeString()) {
            String nodeType;
            if (eventType == null) {
                nodeType = TransactionTreePolicyType.NORMAL.getTypeString();
            } else if (eventType == PolicyEventType.ERROR) {
                nodeType = usedError;
            } else {
                nodeType = eventType.getTransactionTreePolicyType().getTypeString();
            }
            // The partial node's data is merged into a sibling with the same info and the final
            // type. The partial node itself stays in the tree.
            Transaction parent = (Transaction) currentNode.getParent();
            if (parent != null) {
                Transaction sharedNode = (Transaction) parent.getOrCreateChild(nodeFactory.keyFor(currentNode.getInfo(), nodeType));
                currentNode.visit(visitorFactory.setTarget(sharedNode));
            }
        }
    }

    @Override
    public void initSamplingState() {
        synchronized (threadLock) {
            samplingRequested = true;
        }
    }

    @Override
    public long[] getSamplingTransactionIds() {
        synchronized (threadLock) {
            // Ids are reported only after initSamplingState and while a transaction is open.
            if (samplingRequested && entryStack.size() > 0) {
                if (samplingIds == null) {
                    samplingIds = new long[MAX_SAMPLED_IDS + 1];
                }
                // Layout: index 0 holds the count and indexes 1..d hold ids in stack order,
                // outermost first. For example, two sampled entries give [2, idOuter, idInner, …].
                // Later slots may hold stale ids from earlier calls.
                int d = 0;
                for (int i = 0; i < entryStack.size() && d < MAX_SAMPLED_IDS; i++) {
                    SampleSlot check = entryStack.getFrame(i);
                    if (check != null && check.getTree() != null) {
                        com.torrenex.agent.sampling.SampleSource info = check.getTree().getInfo();
                        if (info != null && check.isSampled()) {
                            // The info's duration field caches the native method id. A value of 0
                            // means it has not been looked up yet, so the lookup runs once per
                            // info.
                            long id = info.getDuration();
                            if (id == 0) {
                                id = JvmtiRecorder.getInterceptionMethodId(info.getTransactionType().getNativePrefix() + info.getName());
                                info.setDuration(id);
                            }
                            samplingIds[++d] = id;
                        }
                    }
                }
                if (d > 0) {
                    samplingIds[0] = d;
                    return samplingIds;
                }
            }
        }
        return null;
    }

    /**
     * The key under which end-user timings of the current transaction are reported: its source id
     * and the checksum of its name, both base 36, or null outside a transaction.
     */
    public String getPath() {
        synchronized (threadLock) {
            SampleSlot entry = getCurrentEntry();
            SampleSource info = entry == null ? null : entry.tree.getInfo();
            // Returns null when no transaction is open or its node has no info.
            return info == null ? null : IdentifiedSampler.buildKey(info.getId(), info.getName());
        }
    }

    public com.torrenex.agent.sampling.Transaction getCurrentTree() {
        // Not synchronized itself; the callers in this class hold threadLock. Outside a
        // transaction it returns rootTree.
        SampleSlot entry = entryStack.peek();
        return entry != null ? entry.tree : rootTree;
    }

    public void exportTrees(AggregatingVisitor treeVisitor, Map<String, EndUserTransactionStats> timers, AggregatingVisitor metricVisitor, Map<Metric, Metric> attributes) {
        synchronized (threadLock) {
            // Timers are merged into the caller's map by name, creating missing entries. A failure
            // on one timer is printed and the remaining timers are still merged.
            if (timers != null) {
                for (Map.Entry<String, EndUserTransactionStats> timer : this.timers.entrySet()) {
                    try {
                        EndUserTransactionStats into = timers.get(timer.getKey());
                        if (into == null) {
                            into = new EndUserTransactionStats();
                            timers.put(timer.getKey(), into);
                        }
                        into.merge(timer.getValue());
                    } catch (Throwable t) {
                    	t.printStackTrace();
                    }
                }
            }
            // The attributes map must be non-null whenever attributes are pending. Each pending
            // metric is merged into an equal one, or added if none exists.
            if (!pendingAttributes.isEmpty()) {
                for (Metric m : pendingAttributes.values()) {
                    if (!DataRecorder.mergeNode(m, attributes.get(m))) {
                        attributes.put(m, m);
                    }
                }
                pendingAttributes.clear();
            }
            this.timers.clear();
            // pendingTree is dropped even when no metric visitor is given.
            if (pendingTree != null && metricVisitor != null) {
                metricVisitor.setRoot(pendingTree);
                pendingTree.visit(metricVisitor);
            }
            pendingTree = null;
            treeVisitor.setRoot(rootTree);
            rootTree.visit(treeVisitor);
            // The outermost open transaction's node is attached to the fresh root, so a
            // transaction still running keeps recording into the next interval.
            Transaction cleared = new Transaction();
            if (entryStack.size() > 0) {
                cleared.attachRoot(entryStack.getFrame(0).tree);
            }
            rootTree = cleared;
            stringPool.clear();
        }
    }

    public void recordPayload(Metric metric, boolean recordingEnabled, Aggregator aggregator) {
        // The decision is made outside the lock. The first occurrence of a metric is stored as a
        // clone, and later equal metrics are merged into it.
        boolean recorded = shouldRecordPayload(metric, recordingEnabled);
        if (recorded) {
            synchronized (threadLock) {
                if (!DataRecorder.mergeNode(metric, pendingAttributes.get(metric))) {
                    Metric copy = (Metric) metric.clone();
                    pendingAttributes.put(copy, copy);
                }
            }
        }
        // The aggregator is notified whether or not the payload was recorded.
        if (aggregator != null) {
            synchronized (threadLock) {
                aggregator.onRecorded(pendingCounters, metric, recorded);
            }
        }
    }

    private boolean shouldRecordPayload(Metric metric, boolean recordingEnabled) {
        // A payload is recorded only when its recorder is bound to a tree and is not already
        // recording.
        if (recordingEnabled && metric instanceof Recorder) {
            Recorder recorder = (Recorder)metric;
            return recorder.getCurrent() != null && !recorder.isRecording();
        } else {
            return false;
        }
    }

    /**
     * Makes the same decision as recordPayload but only notifies the aggregator, which must be
     * non-null.
     */
    public void checkPayload(Metric metric, boolean recordingEnabled, Aggregator aggregator) {
        boolean recorded = shouldRecordPayload(metric, recordingEnabled);
        synchronized (threadLock) {
            aggregator.onRecorded(pendingCounters, metric, recorded);
        }
    }

    public void recordProbe(Metric metric, boolean recordingEnabled, boolean synchronous, String metricPrefix, Aggregator aggregator) {
        boolean recorded = false;
        synchronized (threadLock) {
            SampleSlot entry = getCurrentEntry();
            // Skipped when there is no open transaction or the top entry has recordingEnabled set.
            if (entry != null && !entry.recordingEnabled) {
                Transaction currentNode = entry.tree;
                // Composite metrics go into an aggregating payload that also collects their
                // children. Synchronous probes are forwarded to overdue samples even when not
                // recorded.
                if (metric instanceof CompositeMetric) {
                    nativePayloadBuffer.populateFrom(metric, metricPrefix);
                    if (recordingEnabled) {
                        recorded = true;
                        AggregatingPayload into = (AggregatingPayload)currentNode.addPayload(nativePayloadBuffer, stringPool);
                        into.addFrom(metric.getChildren(), payloadBuffer, stringPool);
                    }
                    if (synchronous) {
                        forwardPayloads(nativePayloadBuffer, metric.getChildren());
                    }
                } else {
                    payloadBuffer.populateFrom(metric, metricPrefix);
                    if (recordingEnabled) {
                        recorded = true;
                        currentNode.addPayload(payloadBuffer, stringPool);
                    }
                    if (synchronous) {
                        forwardPayloads(payloadBuffer, null);
                    }
                }
            }
            if (aggregator != null) {
                aggregator.onRecorded(pendingCounters, metric, recorded);
            }
            // Logs at level 1 if PROBES logging is enabled at that level, otherwise at level 0,
            // until the shared counter reaches the configured limit.
            if (recordingEnabled && !recorded && unrecordedPayloadCount < unrecordedPayloadLogLimit) {
                int level = LogFacade.isEnabled(LogCategory2.PROBES, 1) ? 1 : 0;
                unrecordedPayloadCount++;
                if (logUnrecordedPayloadTrace) {
                    LogFacade.log(LogCategory2.PROBES,level,true,"UNRECORDED: " + metric.getName());
                } else {
                    LogFacade.logMessage(LogCategory2.PROBES,level,true,"UNRECORDED: " + metric.getName());
                }
            }
        }
    }

    private void forwardPayloads(Payload current, Collection<? extends Metric> children) {
        // Each stack entry with a live sample interns the payload. Child metrics are added without
        // a string pool.
        if (overdueCount > 0) {
            for (int i = 0, n = entryStack.size(); i < n; i++) {
                SampleSlot entry = entryStack.getFrame(i);
                if (entry.overdueSample != null) {
                    Payload overdue = entry.overdueSample.intern(current);
                    if (children != null) {
                        ((AggregatingPayload)overdue).addFrom(children, payloadBuffer, null);
                    }
                }
            }
        }
    }

    @Override
    @Nullable
    public MetricId getTracker(String sourceClass, String methodName, boolean blockCurrentSample) {
        // Returns null when no node can be found or when the node gets no probe index.
        synchronized (threadLock) {
            com.torrenex.agent.sampling.Transaction currentNode;
            if (allCallSites) {
                currentNode = getCurrentTree();
            } else {
                SampleSlot entry = getCurrentEntry();
                if (entry == null) {
                    return null;
                }
                currentNode = entry.tree;
            }
            int probeIndex = CallTreeRegistry.getInstance().ensureId(currentNode, nodeFactory);
            if (probeIndex == 0) {
                return null;
            }
            // The sampling id stays 0 unless blockCurrentSample is false, cross-VM sampling is on
            // and some entry has a live sample. One id is shared by every such entry on the stack.
            long samplingId = 0;
            if (!blockCurrentSample) {
                SamplerThread samplerThread = SamplerThread.getInstance();
                if (samplerThread.isCrossVmSampling()) {
                    LogFacade.log(LogCategory2.SAMPLING,10,false,"enter call site %s.%s\n",sourceClass, methodName);
                    for (int i = 0, n = entryStack.size(); i < n; i++) {
                        SampleSlot entry = entryStack.getFrame(i);
                        if (entry.overdueSample != null) {
                            if (samplingId == 0) {
                                samplingId = samplerThread.nextId();
                            }
                            entry.overdueSample.startCapture(probeIndex, samplingId, sourceClass, methodName);
                        }
                    }
                }
            }
            callSiteResult.setProbeIndexAndTimestamp(probeIndex, samplingId);
            return callSiteResult;
        }
    }

    @Override
    public void onReset() {
        // Stops capturing on every live sample on this thread's stack.
        synchronized (threadLock) {
            for (int i = 0, n = entryStack.size(); i < n; i++) {
                SampleSlot entry = entryStack.getFrame(i);
                if (entry.overdueSample != null) {
                    entry.overdueSample.stopCapture();
                }
            }
        }
    }

    /**
     * Collect all entries which are overdue.
     */
    public void collectSampledEntries(Collection<SampleSlot> sampledEntries) {
        // The test is a live overdueSample, so entries that passed their deadline are collected
        // even if no policy marked them overdue.
        synchronized (threadLock) {
            for (int i = 0, n = entryStack.size(); i < n; i++) {
                SampleSlot entry = entryStack.getFrame(i);
                if (entry.overdueSample != null) {
                    sampledEntries.add(entry);
                }
            }
        }
    }

    public boolean checkSampling(long now, boolean sample, CallTreeNode activeTree) {
        boolean newEntries = false;
        synchronized (threadLock) {
            // Two independent checks run here. Passing the deadline starts a sample timed from the
            // entry's start, and only these new samples make the method return true. When sample
            // is set, the policy's overdue test marks the entry once.
            for (int i = 0, n = entryStack.size(); i < n; i++) {
                SampleSlot entry = entryStack.getFrame(i);
                if (entry.overdueSample == null && entry.deadline > -1 && now - entry.startTime > entry.deadline) {
                    entry.overdueSample = new SampleContext(entry.startTime, now, entry.payload, activeTree);
                    overdueCount++;
                    newEntries = true;
                }
                if (sample) {
                    PolicyEvaluator handler = entry.getPolicyHandler();
                    if (!entry.isOverdue() 
                            && handler != null
                            && entry.getTree() != null 
                            && entry.getTree().getInfo() != null
                            && handler.isOverdue(now - entry.startTime, entry.getTree().getInfo())) {
                        entry.setOverdue(true);
                        if (pendingTree == null) {
                            pendingTree = new Transaction();
                        }
                        // Used only to build keys.
                        Transaction treeNode = new Transaction();
                        Transaction currentNode = pendingTree;
                        // Rebuilds the path from the outermost frame down to frame i with NORMAL
                        // keys. For example, with stack [A, B] and B overdue, the count on
                        // pendingTree A→B rises by 1.
                        for (int j = 0; j <= i; j++) {
                            com.torrenex.agent.sampling.Transaction ancestor = entryStack.getFrame(j).tree;
                            currentNode = (Transaction) currentNode.getOrCreateChild(treeNode.keyFor(ancestor.getInfo(),TransactionTreePolicyType.NORMAL.getTypeString()));
                        }
                        currentNode.addCount(1);
                    }
                }
            }
        }
        return newEntries;
    }

    public String takeEndUserSamplingUrl() {
        // Read-and-clear, so the URL is handed out once. This method does not take threadLock.
        String result = endUserSamplingInfo == null ? null : endUserSamplingInfo.getUrl();
        endUserSamplingInfo = null;
        return result;
    }

    public void addTimer(String name, long timeMillis) {
        synchronized (threadLock) {
            // Timings are grouped by name, and the first use of a name creates its stats.
            EndUserTransactionStats timer = timers.get(name);
            if (timer == null) {
                timer = new EndUserTransactionStats();
                timers.put(name, timer);
            }
            timer.record(timeMillis);
        }
    }

    public boolean hasOpenOverdueSamples() {
        synchronized (threadLock) {
            return overdueCount > 0;
        }
    }

    public void reportWarningLogged() {
        synchronized (threadLock) {
            SampleSlot entry = getCurrentEntry();
            if (entry != null) {
                // The message is stored only when the entry has a policy that counts logged
                // warnings as errors. A later call overwrites it, and stopTransaction uses it only
                // when the policy gives no error for the result.
                if (entry.policyHandler != null) {
                    if (entry.policyHandler.getPolicy().isLoggedWarningAsError()) {
                        entry.setErrorMessage("warning logged");
                    }
                }
            }
        }
    }

    public void reportErrorLogged() {
        synchronized (threadLock) {
            SampleSlot entry = getCurrentEntry();
            if (entry != null) {
                if (entry.policyHandler != null) {
                    // Works like reportWarningLogged, using the policy's logged-error setting.
                    if (entry.policyHandler.getPolicy().isLoggedErrorAsError()) {
                        entry.setErrorMessage("error logged");
                    }
                }
            }
        }
    }

    public SampleSlot getCurrentEntry() {
        // Top of the stack, or null when empty. Not synchronized itself.
        return entryStack.peek();
    }

    public boolean anyEntryOverdue() {
        synchronized (threadLock) {
            // Checks the policy's overdue flag, not whether a sample is live.
            for (int i = 0; i < entryStack.size(); i++) {
                SampleSlot entry = entryStack.getFrame(i);
                if (entry.isOverdue()) {
                    return true;
                }
            }
            return false;
        }
    }

}
