/*
 * Runs JVMTI sampling recordings and other tasks one at a time on a single worker thread. The
 * first recording loads the native agent once and registers every network I/O class from
 * NetioRegistry with it. Each later recording reuses that cached result. Before each recording,
 * filters are pushed to the native side only when they have changed since the last push; two flags
 * track whether user filters or self-recording filters are currently installed. A recording writes
 * into a temp file that the returned Future hands to the caller. Interception method IDs are
 * cached per filter string.
 */
package com.torrenex.agent.profiler;

import com.torrenex.agent.AgentConstants;
import com.torrenex.agent.base.util.AgentFlags;
import com.torrenex.agent.calltree.SamplerThread;
import com.torrenex.agent.callee.JvmtiCallee;
import com.torrenex.agent.config.recording.FilterEntry;
import com.torrenex.agent.config.recording.FilterType;
import com.torrenex.agent.config.recording.PackageEntry;
import com.torrenex.agent.config.recording.SamplingMode;
import com.torrenex.agent.config.recording.SamplingOptions;
import com.torrenex.agent.request.RecordingRequest;
import com.torrenex.agent.util.NamedThreadFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class JvmtiRecorder {
    /**
     * Replaced by setSamplingOptions from any thread and read on the worker thread in
     * applyFilters, hence volatile.
     */
    private static volatile SamplingOptions samplingOptions = new SamplingOptions().initDefault();
    /**
     * True while the native side holds filters built from the current samplingOptions; cleared by
     * setSamplingOptions and by any self-recording.
     */
    private static volatile boolean filtersApplied;
    /**
     * True while the native side holds the self-recording filter; cleared by any non-self
     * recording, so after applyFilters at most one of the two flags is true.
     */
    private static volatile boolean selfFiltersApplied;

    /**
     * One core thread, one max thread and an unbounded queue, so tasks run strictly in submission
     * order. enableJvmti and applyFilters only run on this thread, so the plain fields they touch
     * are not raced.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(), new NamedThreadFactory("_torrenex_jvmti", false, Thread.MAX_PRIORITY, AgentConstants.threadGroup));
    /**
     * The load is tried only once; a failed load is remembered, so every later recording fails at
     * once with the same exception.
     */
    private static boolean jvmtiEnableAttempted = false;
    private static boolean jvmtiEnabled = false;
    private static String agentOptions = "";
    private static RecordingListener listener;
    private static ConcurrentHashMap<String, Long> interceptionMethodIds = new ConcurrentHashMap<String, Long>();

    public static void setListener(RecordingListener listener) {
        JvmtiRecorder.listener = listener;
    }

    /**
     * shutdown lets queued and running tasks finish but rejects new ones; afterwards
     * startRecording and submit throw RejectedExecutionException under the default policy. The
     * wait is capped at 60 minutes.
     */
    static void shutdownAndWait() {
        executor.shutdown();
        AgentConstants.log("Waiting for JVMTI recording to terminate");
        try {
            executor.awaitTermination(60, TimeUnit.MINUTES);
        }
        catch (InterruptedException ignore) {
            ignore.printStackTrace();
        }
        AgentConstants.log("Finished waiting for JVMTI recording");
    }

    /**
     * Returns at once; the Future fails with an ExecutionException if JVMTI cannot be enabled or
     * the native call throws. The duration is given in seconds and passed in milliseconds, so 30
     * becomes 30000.
     */
    public static Future<File> startRecording(final RecordingRequest recording) {
        return executor.submit(new Callable<File>() {
            @Override
            public File call() throws Exception {
                if (!enableJvmti()) {
                    throw new Exception("could not enable JVMTI");
                }
                // Filters must be in place before record starts sampling.
                applyFilters(recording);
                File fifo = File.createTempFile("perf", ".jps");
                boolean recorded = false;
                try {
                    if (listener != null) {
                        listener.onRecordingStart(recording);
                    }
                    AgentConstants.log("Starting full JVMTI sampling");
                    // Each flag bit is tested on its own; with only FLAG_CPU set, the call gets
                    // true for CPU and false for threads.
                    JvmtiCallee.record(recording.getDurationSeconds() * 1000, (recording.getRecordingFlags() & RecordingRequest.FLAG_CPU) != 0, (recording.getRecordingFlags() & RecordingRequest.FLAG_THREADS) != 0, AgentFlags.toPath(fifo, true));
                    recorded = true;
                }
                finally {
                    // The temp file is deleted only when record threw, and onRecordingEnd then
                    // never runs; on success the caller owns the file.
                    if (!recorded) {
                        fifo.delete();
                    }
                }
                AgentConstants.log("Finished full JVMTI sampling");
                if (listener != null) {
                    listener.onRecordingEnd(recording);
                }
                return fifo;
            }
        });
    }

    /**
     * Shares the recording queue, so a task submitted here waits behind any running recording.
     */
    public static <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }

    private static void applyFilters(RecordingRequest recording) {
        // Self-recording includes only the agent's own package and ignores nothing. Clearing
        // filtersApplied forces the user filters to be sent again on the next normal recording,
        // because the native side now holds the self filter.
        if (recording.isSelfRecording()) {
            filtersApplied = false;
            if (!selfFiltersApplied) {
                selfFiltersApplied = true;
                JvmtiCallee.setFilters(new String[] { "com.torrenex" }, true, new String[0], true);
            }
            return;
        }
        selfFiltersApplied = false;
        if (filtersApplied) {
            return;
        }
        filtersApplied = true;

        // INCLUSIVE sends the include package names plus SamplerThread's ignored prefixes. The
        // other mode splits filter entries by type: COMPACT entries go to the first array and
        // every other type goes to the ignore array.
        if (samplingOptions.getSamplingMode() == SamplingMode.INCLUSIVE) {
            List<String> packageNames = new ArrayList<String>();
            for (PackageEntry packageEntry : samplingOptions.getIncludeEntries()) {
                packageNames.add(packageEntry.getContent());
            }
            JvmtiCallee.setFilters(packageNames.toArray(new String[0]), true, SamplerThread.ignoredPrefixes, false);
        }
        else {
            List<String> compactCallee = new ArrayList<String>();
            List<String> ignore = new ArrayList<String>();
            for (FilterEntry filterEntry : samplingOptions.getFilterEntries()) {
                if (filterEntry.getFilterType() == FilterType.COMPACT) {
                    compactCallee.add(filterEntry.getContent());
                }
                else {
                    ignore.add(filterEntry.getContent());
                }
            }
            JvmtiCallee.setFilters(compactCallee.toArray(new String[0]), false, ignore.toArray(new String[0]), false);
        }
    }

    private static boolean enableJvmti() {
        if (!jvmtiEnableAttempted) {
            jvmtiEnableAttempted = true;
            AgentConstants.log("Enabling JVMTI");
            jvmtiEnabled = AgentLoader.loadAgent(agentOptions);
            if (jvmtiEnabled) {
                // A registry with no methods is sent with null arrays, which covers the whole
                // class. Otherwise two parallel arrays are built, where index i pairs a name with
                // its descriptor; the descriptor may be null.
                for (NetioRegistry netioMethod : NetioRegistry.getNetioMethods()) {
                    if (netioMethod.getMethods().isEmpty()) {
                        JvmtiCallee.addNetioClass(netioMethod.getClassName(), null, null);
                    }
                    else {
                        String[] methods = new String[netioMethod.getMethods().size()];
                        String[] descriptors = new String[netioMethod.getMethods().size()];

                        int i = 0;
                        for (NetioRegistry.NetioMethod method : netioMethod.getMethods()) {
                            methods[i] = method.getMethodName();
                            descriptors[i] = method.getDescriptor();
                            i++;
                        }
                        JvmtiCallee.addNetioClass(netioMethod.getClassName(), methods, descriptors);
                    }
                }
            }
        }
        return jvmtiEnabled;
    }

    /**
     * Replaces any earlier value; null or empty leaves "". The value is read only by the single
     * load attempt, so calls made after the first recording do not reach the loaded agent.
     */
    public static void setAgentOptions(String options) {
        agentOptions = "";
        if (options != null && options.length() > 0) {
            agentOptions += (agentOptions.length() > 0 ? "," : "") + options;
        }
    }

    /**
     * Clearing filtersApplied makes the next non-self recording resend filters from the new
     * options.
     */
    public static void setSamplingOptions(SamplingOptions options) {
        samplingOptions = options;
        filtersApplied = false;
    }

    /**
     * null is mapped to "<null>" because ConcurrentHashMap rejects null keys. If two threads miss
     * at once, both create an ID, but putIfAbsent keeps the first one stored and both callers
     * return that one.
     */
    public static long getInterceptionMethodId(String filter) {
        if (filter == null) {
            filter = "<null>";
        }
        Long result = interceptionMethodIds.get(filter);
        if (result == null) {
            result = JvmtiCallee.createInterceptionMethodId(filter);
            Long rep = interceptionMethodIds.putIfAbsent(filter, result);
            if (rep != null) {
                result = rep;
            }
        }
        return result;
    }

    /**
     * Both callbacks run on the worker thread; onRecordingEnd runs only after a successful record.
     */
    public static interface RecordingListener {
        void onRecordingStart(RecordingRequest recording);

        void onRecordingEnd(RecordingRequest recording);
    }
}
