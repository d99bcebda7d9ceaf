/*
 * Runs one daemon sampler thread at maximum priority that repeatedly dumps the stacks of
 * registered threads and feeds them to the SampleContexts of their slots. A thread enters the
 * threads map when MetricsContext.checkSampling selects it during a periodic scan of
 * CallTreeRegistry, or when it calls addThread itself, and it leaves through finishSample. All
 * registered stacks come from one reflective call to Thread.dumpThreads and are handed to
 * recordStacks. finishSample queues finished trees in a shared list, and the loop drains that list
 * every transmitSamplingMultiplier iterations into a SampleBatch sent through ErrorLog. configure
 * swaps the SamplingFilter, and the loop reads the new one at its next scheduling check.
 */
package com.torrenex.agent.calltree;

import com.torrenex.agent.AgentConfig;
import com.torrenex.agent.AgentConstants;
import com.torrenex.agent.CallTreeRegistry;
import com.torrenex.agent.base.util.log.LogCategory2;
import com.torrenex.agent.base.util.reflect.ReflectionUtil;
import com.torrenex.agent.config.recording.SamplingOptions;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.result.SampleBatch;
import com.torrenex.agent.result.SampleRecord;
import com.torrenex.agent.sampling.SampleSource;
import com.torrenex.agent.serialization.ErrorLog;
import com.torrenex.agent.serialization.SessionId;
import com.torrenex.agent.trace.MetricsContext;
import com.torrenex.agent.trace.SampleSlot;
import com.torrenex.agent.util.ClassNames;
import com.torrenex.agent.util.LogFacade;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

import javax.annotation.concurrent.GuardedBy;

public class SamplerThread extends Thread {

    /**
     * Thread to sample for each monitored context. It is a ConcurrentHashMap because addThread
     * registers threads from outside the sampler loop while the loop iterates over it.
     */
    private final Map<MetricsContext, Thread> threads = new ConcurrentHashMap<MetricsContext, Thread>();

    public static SamplerThread getInstance() {
        return instance;
    }

    public enum FilterMode {
        UNFILTERED,
        COMPACT,
        IGNORE
    }

    /**
     * Null when the lookup in the constructor failed; the loop then still schedules and transmits.
     */
    private final Method dumpThreadsMethod;

    @GuardedBy("nextEntries")
    private static final List<SampleRecord> pendingEntries = new ArrayList<SampleRecord>();
    /**
     * Volatile so that a configure call from another thread is seen by the loop at its next
     * scheduling check.
     */
    private volatile SamplingFilter options;
    private boolean crossVmSampling = true;

    /**
     * Pause between iterations. The multipliers count iterations, so with the defaults, scheduling
     * runs about every 50 ms, overdue checks about every 1 s and transmission about every 5 s,
     * plus the time the work itself takes.
     */
    private static final long samplingIntervalNanos = AgentConfig.getLong("samplingNanos", 5000000L);
    private static final int checkSamplingMultiplier = AgentConfig.getInt("checkSamplingMultiplier", 10);
    private static final int checkOverdueMultiplier = AgentConfig.getInt("checkOverdueMultiplier", 200); // ~ 1s
    private static final int transmitSamplingMultiplier = AgentConfig.getInt("transmitSamplingMultiplier", 1000);
    private static final int pendingSamplesThresholdMinRemove = AgentConfig.getInt("pendingSamplesThresholdMinRemove", 20);
    /**
     * Batch size above which old samples are trimmed; with the defaults, 100 + 20 = 120.
     */
    private static final int pendingSamplesThreshold = AgentConfig.getInt("pendingSamplesThreshold", 100) + pendingSamplesThresholdMinRemove;

    /**
     * Prefixes dropped from every tree; both SamplingFilter strategies apply them.
     */
    public final static String[] ignoredPrefixes = new String[] {
            ClassNames.agentPackagePrefix(false), "com.torrenex.agent.",
            "com.torrenex.annotation.",
            "__ejt"
    };

    // created after the static settings above, which the constructor relies on
    private static SamplerThread instance = new SamplerThread();

    /**
     * Guards pendingBatch between the transmit step and clearPending.
     */
    private final Object lock = new Object();

    @GuardedBy("transmitLock")
    private SampleBatch pendingBatch;
    private AtomicLong sampleCounter = new AtomicLong();
    
    private SamplerThread() {

        super(AgentConstants.threadGroup, "_torrenex_sampler");
        setDaemon(true);
        setPriority(Thread.MAX_PRIORITY);
        
        // Installs a default filter so that options is set before the loop first reads it.
        configure(new SamplingOptions().initDefault(), false);

        Method method = null;
        try {
            method = AccessController.doPrivileged(new PrivilegedExceptionAction<Method>() {
                public Method run() throws Exception {
                    return findDumpThreads();
                }

                private Method findDumpThreads() throws Exception {
                    // Thread.dumpThreads is a private JDK method; if it cannot be found,
                    // dumpThreadsMethod stays null and no stacks are sampled.
                    Method dumpThreadsMethod = Thread.class.getDeclaredMethod("dumpThreads", Thread[].class);
                    ReflectionUtil.setAccessible(dumpThreadsMethod, true);
                    return dumpThreadsMethod;

                }
            });
        } catch (Exception e) {
            LogFacade.log(LogCategory2.COMMON, 0, true, e);
        }
        this.dumpThreadsMethod = method;
    }

    public void configure(SamplingOptions options, boolean dnsResolveTrace) {
        this.options = SamplingFilter.create(options, dnsResolveTrace);
        this.crossVmSampling = options.isCrossVmSampling();
    }

    @Override
    public void run() {
        try {
            sampleLoop();
        } catch (Throwable e) {
            LogFacade.log(LogCategory2.COMMON, 0, true, e);
        }
    }

    private void sampleLoop() {
        long lastNanos = System.nanoTime();
        long thisNanos = lastNanos;
        long loopCounter = 0;

        CallTreeNode callTreeNode = new CallTreeNode();
        ArrayList<MetricsContext> tmpThreads = new ArrayList<MetricsContext>();
        ArrayList<Thread> sampledThreads = new ArrayList<Thread>();
        ArrayList<MetricsContext> sampledMetricsContexts = new ArrayList<MetricsContext>();
        ArrayList<SampleSlot> tmpSlots = new ArrayList<SampleSlot>();
        List<SampleRecord> pendingEntries = new ArrayList<SampleRecord>();

        // Local snapshot, refreshed only on scheduling iterations, so one pass over the stacks
        // uses a single filter.
        SamplingFilter options = this.options;

        for (;;) {
            loopCounter++;

            if (loopCounter % checkSamplingMultiplier == 0) {
                options = this.options;
                // When sampling is disabled, no new threads are scheduled, but threads already in
                // the map are still sampled below.
                if (options.enabled) {
                    // With the defaults, true on every 20th scheduling check, that is, every 200
                    // iterations.
                    boolean checkOverdue = (loopCounter % checkOverdueMultiplier) == 0;

                    CallTreeRegistry.getInstance().collectThreads(tmpThreads);

                    for (MetricsContext metricsContext : tmpThreads) {
                        // checkSampling gets this iteration's time and decides whether the
                        // context's thread is sampled; a null thread is skipped.
                        if (metricsContext.checkSampling(thisNanos, checkOverdue, callTreeNode)) {
                            Thread thread = metricsContext.getThread();
                            if (thread != null) {
                                LogFacade.log(LogCategory2.SAMPLING, 5, true, "timing sample for %s\n", thread);
                                threads.put(metricsContext, thread);
                            }
                        }
                    }
                    tmpThreads.clear();
                }
            }

            if (threads.size() > 0) {

                // Parallel lists let stacks[i] from the dump be paired with the MetricsContext at
                // the same position.
                for (Map.Entry<MetricsContext, Thread> e : threads.entrySet()) {
                    sampledMetricsContexts.add(e.getKey());
                    sampledThreads.add(e.getValue());
                }

                if (sampledThreads.size() > 0 && dumpThreadsMethod != null) {
                    try {
                        // Time since the previous iteration, used to weight each stack; it is zero
                        // on the first iteration.
                        long samplingNanos = thisNanos - lastNanos;
                        StackTraceElement[][] stacks = (StackTraceElement[][]) dumpThreadsMethod.invoke(null, new Object[] { sampledThreads.toArray(new Thread[0]) });

                        for (int i = 0; i < stacks.length; i++) {
                            StackTraceElement[] stack = stacks[i];
                            if (stack != null) {
                                recordStacks(tmpSlots, sampledMetricsContexts.get(i), stack, thisNanos, samplingNanos, callTreeNode, options);
                            }
                        }
                    } catch (IllegalAccessException e1) {
                        // Reflection failures are printed, and the loop goes on with the next
                        // iteration.
                        e1.printStackTrace();
                    } catch (InvocationTargetException e1) {
                        e1.printStackTrace();
                    }
                }

                sampledThreads.clear();
                sampledMetricsContexts.clear();
            }

            // Parks even when no thread is registered; the elapsed time is measured afterwards
            // rather than assumed.
            LockSupport.parkNanos(samplingIntervalNanos);

            if ((loopCounter % transmitSamplingMultiplier) == 0) {
                // Copies the shared queue into the loop's own list, so finishSample waits only for
                // the copy and not for the batch work below.
                drainPending(pendingEntries);
                if (pendingEntries.size() > 0) {
                    // push latest batch
                    synchronized (lock) {
                        // With no outstanding batch, a new one is built and sent at once. It stays
                        // in pendingBatch, so later drains append to the same object until
                        // clearPending resets the field.
                        if (pendingBatch == null) {
                            pendingBatch = new SampleBatch();
                            pendingBatch.getSamples().addAll(pendingEntries);
                            LogFacade.log(LogCategory2.SAMPLING, 6, true, "pushing %d samples\n", pendingEntries.size());
                            ErrorLog.getInstance().send(SessionId.SAMPLE_DATA, null, pendingBatch, null, 0L);
                        } else {
                            LogFacade.log(LogCategory2.SAMPLING, 6, true, "append %d pending samples\n", pendingEntries.size());
                            try {
                                List<SampleRecord> entries = pendingBatch.getSamples();
                                // Removes the oldest samples from the front, at least
                                // pendingSamplesThresholdMinRemove or as many as are about to be
                                // added. With the defaults and 130 queued, 15 new samples remove
                                // 20 and leave 125, and 50 new ones remove 50 and leave 130.
                                if (entries.size() > pendingSamplesThreshold) {
                                    int remove = pendingSamplesThresholdMinRemove;
                                    if (pendingEntries.size() > remove) {
                                        remove = pendingEntries.size();
                                    }
                                    LogFacade.log(LogCategory2.SAMPLING, 6, true, "dropping %d pending samples\n", remove);
                                    // Empties the batch when more would be removed than it holds,
                                    // rather than calling subList with a start past the end.
                                    if (remove > entries.size()) {
                                        pendingBatch.setSamples(new ArrayList<SampleRecord>());
                                    } else {
                                        pendingBatch.setSamples(new ArrayList<SampleRecord>(entries.subList(remove, entries.size())));
                                    }
                                }
                            } catch (Throwable t) {
                                LogFacade.log(LogCategory2.COMMON, 0, true, t);
                                // Any failure while trimming falls back to an empty batch before
                                // the new samples are appended.
                                pendingBatch.setSamples(new ArrayList<SampleRecord>());
                            }
                            pendingBatch.getSamples().addAll(pendingEntries);
                        }
                    }
                }
            }

            // thisNanos is taken after the pause and the work, so the next samplingNanos covers
            // the whole previous iteration.
            lastNanos = thisNanos;
            thisNanos = System.nanoTime();
        }
    }

    private void recordStacks(ArrayList<SampleSlot> tmpSlots,
            MetricsContext metricsContext, StackTraceElement[] stacks, long nanos, long counterDelta, CallTreeNode callTreeNode,
            SamplingFilter options) {
        // tmpSlots is shared across calls and cleared at the end, so it holds only this context's
        // slots.
        metricsContext.collectSampledEntries(tmpSlots);

        for (int i = 0; i < tmpSlots.size(); ++i) {
            SampleSlot slot = tmpSlots.get(i);
            SampleContext sampleContext = slot.getOverdueSample();
            if (sampleContext != null) {
                // Each sample context of this thread gets the same stack and the same elapsed
                // time.
                long start = sampleContext.recordSample(options, stacks, counterDelta, callTreeNode);
                if (!slot.isOverdue()) {
                    // mark a below overdue slot once it has been active for at least the configured minimum
                    long seconds = (nanos - start) / 1000 / 1000 / 1000;
                    if (seconds >= options.overdueMinimumSamplingSeconds) {
                        metricsContext.markOverdue(nanos, slot);
                    }
                }
            }
        }

        tmpSlots.clear();
    }

    /**
     * Returns 1 on the first call and one more on each later call, atomically across threads.
     */
    public long nextId() {
        return sampleCounter.addAndGet(1);
    }

    /**
     * Registers the calling thread, so it has to run on the thread to be sampled; an existing
     * entry for the same context is replaced.
     */
    public void addThread(MetricsContext metricsContext) {
        Thread thread = Thread.currentThread();
        LogFacade.log(LogCategory2.SAMPLING, 5, false, "adding thread %s: %s\n", metricsContext, thread);
        threads.put(metricsContext, thread);
    }

    /**
     * Clears destination first, so it holds only the samples queued since the previous drain.
     */
    private void drainPending(Collection<SampleRecord> destination) {
        destination.clear();
        synchronized (pendingEntries) {
            destination.addAll(pendingEntries);
            pendingEntries.clear();
        }
    }

    /**
     * Queues a record only when the slot has a sample context and its tree has source info. The
     * thread is unregistered unless purge is set, whether or not a record was queued.
     */
    public void finishSample(MetricsContext metricsContext, PolicyEventType policyEventType, SampleSlot slot, long thisNanos, boolean purge) {
        SampleContext sampleContext = slot.getOverdueSample();
        if (sampleContext != null) {

            SampleSource sampleSource = slot.getTree().getInfo();
            if (sampleSource != null) {
                LogFacade.log(LogCategory2.SAMPLING, 5, true, "finished sample for %s,%s,%s\n", sampleSource.getName(),
                        Boolean.valueOf(purge), policyEventType);
                if (LogFacade.isEnabled(LogCategory2.SAMPLING, 10)) {
                    LogFacade.log(LogCategory2.SAMPLING, 10, false, sampleContext);
                }

                sampleContext.markBelowIfEmpty(thisNanos);

                synchronized (pendingEntries) {
                    // Without an origin, the record uses the source's name and type; with one, it
                    // is labeled from the origin's compact string and sequence and typed as a
                    // remote sample.
                    if (sampleContext.getOrigin() == null) {
                        pendingEntries.add(new SampleRecord(sampleSource.getName(), sampleSource.getType(), policyEventType, sampleContext.getStartNanos(),
                                sampleContext.getCallTree(), sampleContext.getInterned(), sampleContext.getPayload()));
                    } else {
                        String id = CallTreeNode.toLabelKey(sampleContext.getOrigin().toCompactString(), sampleContext.getOrigin().getSequence());
                        pendingEntries.add(new SampleRecord(id, TransactionType.SAMPLE_REMOTE.getId(), policyEventType, sampleContext
                                .getStartNanos(), sampleContext.getCallTree(), sampleContext.getInterned(), sampleContext.getPayload()));
                    }
                }
            }
            
        }
        
        if (!purge) {
            threads.remove(metricsContext);
        }
    }

    public boolean isCrossVmSampling() {
        return crossVmSampling;
    }

    /**
     * The next transmit step then builds and sends a fresh batch.
     */
    public void clearPending() {
        synchronized (lock) {
            pendingBatch = null;            
        }
    }

}
