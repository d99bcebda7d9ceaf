/*
 * Static control API that forwards recording, suspension, markers, snapshots, monitoring, tracking
 * and buffer settings to native methods or other agent classes. Most public methods first call
 * checkSessionConfigured, which runs AgentBootstrap.onAgentLoaded and returns false with a message
 * when no session is initialized. Only after that check do they make their call, turning an
 * UnsatisfiedLinkError or NoClassDefFoundError into a printed message instead of a thrown error.
 * Snapshot saving may run on a short-lived helper thread that the caller joins. Many methods are
 * synchronized on the class, so those calls run one at a time, even while a helper thread is being
 * joined.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.complexity.ComplexityRecorder;
import com.torrenex.agent.base.config.SessionLoader;
import com.torrenex.agent.base.api.probe.ControlSource;
import com.torrenex.agent.base.api.probe.MetricType;
import com.torrenex.agent.base.api.probe.ProbeFeatures;
import com.torrenex.agent.base.api.probe.ProbeOptions;
import com.torrenex.agent.base.flags.BaseConfig;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.calltree.TrackingInfo;
import com.torrenex.agent.base.interceptor.ExecutorInterceptor;
import com.torrenex.agent.base.trigger.TriggerRegistry;
import com.torrenex.agent.base.util.AgentFlags;
import com.torrenex.agent.base.util.AnalysisFiles;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.annotation.CheckReturnValue;

/**
 * The ProfilerController can be used to control recording, capture snapshots and set other options.
 */
public class ProfilerController {

    /**
     * Printed for either link error, that is, when a native method or a class it needs cannot be
     * resolved.
     */
    private static final String nativeMissingMessage = "ZendeNo> Native library not found. Ignoring controller call.";

    private static final String sessionMissingMessage = "ZendeNo> Profiling session must be configured. Ignoring controller call.";

    /**
     * Set by setSnapshotFile and read by saveCurrentSnapshot, neither of which is synchronized;
     * volatile so a file set on one thread is seen on another.
     */
    private static volatile File snapshotFile = null;

    /**
     * Initialized from the system property zendeno.disableController.
     */
    private static boolean disabled = Boolean.getBoolean("zendeno.disableController");

    /**
     * Returns the value of the profiler controller disabled flag.
     *
     * @return true if the profiler controller is disabled
     * @see ProfilerController#setDisabled(boolean)
     */
    public static boolean isDisabled() {
        return disabled;
    }

    /**
     * Sets the value of the profiler controller disabled flag.
     *
     * @param disabled the new value of the flag
     */
    public static void setDisabled(boolean disabled) {
        ProfilerController.disabled = disabled;
    }

    private ProfilerController() {
    }

    /**
     * Turn recording on (par=true) or off (par=false)
     */
    public static synchronized void setRecording(boolean recording) {
        // Delegates with false as the second native flag.
        setRecordingOptions(recording, false);
    }

    public static synchronized void setRecordingOptions(boolean recording, boolean unused) {
        try {
            if (!checkSessionConfigured()) {
                return;
            }
            // Starting recording clears ErrorReporter before the native call; stopping leaves it
            // as it is.
            if (recording) {
                ErrorReporter.clearAll();
            }
            b(recording, unused);
        } catch (UnsatisfiedLinkError ex) {
            System.err.println(nativeMissingMessage);
        } catch (NoClassDefFoundError ex) {
            System.err.println(nativeMissingMessage);
        }
    }

    private static native void b(boolean par1, boolean b);

    /**
     * Applies the given features and sets recording on or off
     *
     * @param recording
     *            If true recording will be set to on. If false recording will be set to off
     * @param callDetails
     *            the features to apply
     */
    public static synchronized void setRecordingWithFilter(boolean recording, ProbeFeatures callDetails) {
        // Features are applied before recording changes, and even when the session check inside
        // setRecording then fails.
        ExecutorInterceptor.applyConfiguration(callDetails);
        setRecording(recording);
    }

    /**
     * Finishes recording.
     */
    public static synchronized void finishRecording() {
        try {
            if (!checkSessionConfigured()) {
                return;
            }
            o();
        } catch (UnsatisfiedLinkError ex) {
            System.err.println(nativeMissingMessage);
        } catch (NoClassDefFoundError ex) {
            System.err.println(nativeMissingMessage);
        }
    }

    private static native void o();

    /**
     * Applies the given features and suspends or restarts profiling
     *
     * @param suspend
     *            If true profiling will be suspended. If false profiling will be restarted
     * @param callDetails
     *            the features to apply
     */
    public static synchronized void setRecordingWithOptions(boolean suspend, ProbeFeatures callDetails) {
        // As in setRecordingWithFilter, the features are applied even if setSuspended then returns
        // because no session is configured.
        ExecutorInterceptor.applyConfiguration(callDetails);
        setSuspended(suspend);
    }

    /**
     * Suspend profiling (par=true) or restart profiling (par=false)
     *
     * @see #resumeProfiling()
     *
     * @param suspend
     *            If true, suspend profiling. If false, restart profiling.
     */
    public static synchronized void setSuspended(boolean suspend) {
        try {
            if (!checkSessionConfigured()) {
                return;
            }
            f(suspend);
        } catch (UnsatisfiedLinkError ex) {
            System.err.println(nativeMissingMessage);
        } catch (NoClassDefFoundError ex) {
            System.err.println(nativeMissingMessage);
        }
    }

    private static native void f(boolean par1);

    /**
     * Resumes profiling.
     */
    public static synchronized void resumeProfiling() {
        try {
            if (!checkSessionConfigured()) {
                return;
            }
            p();
        } catch (UnsatisfiedLinkError ex) {
            System.err.println(nativeMissingMessage);
        } catch (NoClassDefFoundError ex) {
            System.err.println(nativeMissingMessage);
        }
    }

    private static native void p();

    /**
     * Adds a marker with the given text.
     *
     * @param markerText the marker text, null is treated as an empty text
     */
    public static synchronized void addMarker(String markerText) {
        // With a null color and no dashing, the text gets no style header.
        addColoredMarker(markerText, null, false);
    }

    /**
     * Adds a marker. If a color is given or dashed is true, the text is prefixed with a style header.
     *
     * @param s the marker text, null is treated as an empty text
     * @param color the RGB color, may be null
     * @param dashed whether the marker is dashed
     */
    public static synchronized void addColoredMarker(String s, Integer color, boolean dashed) {
        if (s == null) {
            s = "";
        }
        // Color 0xFF336699 with dashed false gives "{#336699,solid,}text", and a null color with
        // dashed true gives "{#none,dashed,}text". The mask drops the top byte, and toHexString
        // does not pad, so 0x0000FF gives "ff".
        if (color != null || dashed) {
            StringBuilder sb = new StringBuilder();
            sb.append("{#");
            if (color != null) {
                sb.append(Integer.toHexString(color.intValue() & 0xFFFFFF));
            } else {
                sb.append("none");
            }
            sb.append(',');
            sb.append(dashed ? "dashed" : "solid");
            sb.append(",}");
            sb.append(s);
            s = sb.toString();
        }
        try {
            if (!checkSessionConfigured()) {
                return;
            }
            AgentBootstrap.sendMarker(s);
        } catch (UnsatisfiedLinkError ex) {
            System.err.println(nativeMissingMessage);
        } catch (NoClassDefFoundError ex) {
            System.err.println(nativeMissingMessage);
        }
    }

    /**
     * Flushes the recorded data.
     */
    public static synchronized void flushData() {
        try {
            if (!checkSessionConfigured()) {
                return;
            }
            q();
        } catch (UnsatisfiedLinkError ex) {
            System.err.println(nativeMissingMessage);
        } catch (NoClassDefFoundError ex) {
            System.err.println(nativeMissingMessage);
        }
    }

    private static native void q();

    /**
     * Saves a snapshot on a separate thread and waits for it to finish.
     *
     * @param options the snapshot options
     */
    public static synchronized void saveSnapshot(ProbeOptions options) {
        try {
            if (!checkSessionConfigured()) {
                return;
            }
            // The worker runs writeSnapshotRequest, which catches the link errors itself. The
            // caller blocks in join while holding the class lock, so other synchronized controller
            // calls wait too.
            Thread pt = new Thread("_zendeno_offline_comm") {
                public void run() {
                    writeSnapshotRequest(options);
                }
            };
            pt.start();
            pt.join();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves a snapshot on the calling thread.
     *
     * @param options the snapshot options
     */
    public static synchronized void saveSnapshotNow(ProbeOptions options) {
        // Runs on the caller's thread and skips the session check that saveSnapshot performs.
        writeSnapshotRequest(options);
    }

    private static void writeSnapshotRequest(ProbeOptions options) {
        try {
            // The eight option getters map in order onto the eight native booleans; reordering
            // either list changes what each flag means.
            a(options.getTraceEnabled(), options.getCollectStats(),
                    options.getVerbose(), options.getSynchronous(),
                    options.getTrackOwners(), options.getShared(),
                    options.getPlatformSpecific(), options.getUseCache());
        } catch (UnsatisfiedLinkError ex) {
            System.err.println(nativeMissingMessage);
        } catch (NoClassDefFoundError ex) {
            System.err.println(nativeMissingMessage);
        }
    }

    private static native void a(boolean par1, boolean par2, boolean par3, boolean par4, boolean par5, boolean par6,
            boolean par7, boolean par8);

    /**
     * Flushes the snapshot on a separate thread and waits for it to finish.
     */
    public static synchronized void flushSnapshot() {
        try {
            if (!checkSessionConfigured()) {
                return;
            }
            // Same helper-thread pattern as saveSnapshot, but the link errors are caught inside
            // run, because otherwise they would end the worker instead of reaching the caller.
            Thread pt = new Thread("_zendeno_offline_comm") {
                public void run() {
                    try {
                        x();
                    } catch (UnsatisfiedLinkError ex) {
                        System.err.println(nativeMissingMessage);
                    } catch (NoClassDefFoundError ex) {
                        System.err.println(nativeMissingMessage);
                    }
                }
            };
            pt.start();
            pt.join();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    private static native void x();

    /**
     * Saves a snapshot into a file with the given name.
     *
     * @param file
     *            the snapshot file
     */
    public static synchronized void saveSnapshotToFile(File file) {
        // Non-blocking export, so the write runs on a joined helper thread; the returned file is
        // discarded.
        exportSnapshot(file, false);
    }

    /**
     * Exports a snapshot into a file with the given name.
     *
     * @param file
     *            the snapshot file
     * @param blocking if true, the snapshot is written on the calling thread, otherwise on a separate
     *            thread that is waited for
     * @return the file that was written, or null
     */
    public static synchronized File exportSnapshot(final File file, boolean blocking) {
        // A null file returns null before the session check, without printing a message.
        if (file == null) {
            return null;
        }
        try {
            if (!checkSessionConfigured()) {
                return null;
            }
            if (blocking) {
                // Blocking means the write runs on the calling thread itself.
                return writeSnapshotFile(file);
            } else {
                // The one-element array carries the result out of the anonymous thread; join makes
                // the worker's write visible here before result[0] is read.
                final File result[] = new File[1];
                Thread pt = new Thread("_zendeno_offline_comm") {
                    public void run() {
                        result[0] = writeSnapshotFile(file);
                    }
                };
                pt.start();
                pt.join();
                return result[0];
            }
        } catch (UnsatisfiedLinkError ex) {
            System.err.println(nativeMissingMessage);
        } catch (NoClassDefFoundError ex) {
            System.err.println(nativeMissingMessage);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the file actually written, which may be a temporary replacement, or null when
     * anything throws.
     */
    private static File writeSnapshotFile(File file) {
        if (file != null) {
            try {
                // Made absolute first so that a bare name such as "snap.jps" has a parent
                // directory for the check below.
                file = file.getAbsoluteFile();
                // Each fallback prints the reason and switches to a new temporary file; if that
                // file cannot be created, the IOException lands in the catch below.
                if (file.isDirectory()) {
                    file = createFallbackFile(file, "is a directory");
                } else if (file.getParentFile() == null || !file.getParentFile().isDirectory()) {
                    file = createFallbackFile(file, "has no existing parent directory");
                } else if (!canWriteFile(file)) {
                    file = createFallbackFile(file, "cannot be written");
                }
                // A failed native write is printed, the analysis files are still deleted and
                // null is returned.
                a(AgentFlags.toPath(file, true), ErrorReporter.getSession());
            } catch (Throwable t) {
                System.err.println("ZendeNo> Could not save snapshot");
                t.printStackTrace();
                AnalysisFiles.deleteAnalysis(file);
                return null;
            }
            AnalysisFiles.deleteAnalysis(file);
        }
        // A null input falls through to here and returns null.
        return file;
    }

    private static native void a(byte[] par1, Object sessionId);

    /**
     * Opening in "rw" mode creates the file if it is missing, so a successful check leaves an
     * empty file behind.
     */
    private static boolean canWriteFile(File file) {
        try {
            new RandomAccessFile(file, "rw").close();
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * The file is created empty in PlatformInfo.getTmpDir() with a name that starts with "snap"
     * and ends with ".jps"; the arguments only shape the message.
     */
    public static File createFallbackFile(File file, String msg) throws IOException {
        System.err.println("ZendeNo> " + file.getAbsolutePath() + " " + msg + ". Using temporary file.");
        return File.createTempFile("snap", ".jps", PlatformInfo.getTmpDir());
    }

    /**
     * Enable or disable monitoring of the specified monitor ID.
     */
    public static void setMonitoring(int monitorId, boolean monitoring, boolean unused) {
        // The monitor ID and both flags are passed to native code as given.
        try {
            if (!checkSessionConfigured()) {
                return;
            }
            b(monitorId, monitoring, unused);
        } catch (UnsatisfiedLinkError ex) {
            System.err.println(nativeMissingMessage);
        } catch (NoClassDefFoundError ex) {
            System.err.println(nativeMissingMessage);
        }
    }

    private static native void b(int par1, boolean par2, boolean par3);

    /**
     * Start monitoring.
     */
    public static void startMonitoring() {
        try {
            if (!checkSessionConfigured()) {
                return;
            }
            v();
        } catch (UnsatisfiedLinkError ex) {
            System.err.println(nativeMissingMessage);
        } catch (NoClassDefFoundError ex) {
            System.err.println(nativeMissingMessage);
        }
    }

    private static native void v();

    /**
     * Enables or disables the complexity recorder.
     */
    public static void setAgentEnabled(boolean enabled) {
        try {
            if (!checkSessionConfigured()) {
                return;
            }
            // Toggles ComplexityRecorder in Java rather than through a native switch, yet still
            // requires a configured session.
            ComplexityRecorder.setEnabled(enabled);
        } catch (UnsatisfiedLinkError ex) {
            System.err.println(nativeMissingMessage);
        } catch (NoClassDefFoundError ex) {
            System.err.println(nativeMissingMessage);
        }
    }

    /**
     * Resets the recorded data.
     */
    public static void resetData() {
        try {
            if (!checkSessionConfigured()) {
                return;
            }
            r();
        } catch (UnsatisfiedLinkError ex) {
            System.err.println(nativeMissingMessage);
        } catch (NoClassDefFoundError ex) {
            System.err.println(nativeMissingMessage);
        }
    }

    private static native void r();

    /**
     * Commits the recorded data.
     */
    public static void commitData() {
        try {
            if (!checkSessionConfigured()) {
                return;
            }
            s();
        } catch (UnsatisfiedLinkError ex) {
            System.err.println(nativeMissingMessage);
        } catch (NoClassDefFoundError ex) {
            System.err.println(nativeMissingMessage);
        }
    }

    private static native void s();

    /**
     * Both values go to native code unchanged; no range check happens here.
     */
    public static void setBufferLimits(int nodeBufferSize, int onlineLimit) {
        try {
            if (!checkSessionConfigured()) {
                return;
            }
            b(nodeBufferSize, onlineLimit);
        } catch (UnsatisfiedLinkError ex) {
            System.err.println(nativeMissingMessage);
        } catch (NoClassDefFoundError ex) {
            System.err.println(nativeMissingMessage);
        }
    }

    public static void useDefaultLimits() {
        // Passes 100 and 100000 through the same session check as setBufferLimits.
        setBufferLimits(100, 100000);
    }

    private static native void b(int par1, int par2);

    /**
     * Resets internal caches.
     */
    public static void resetCaches() {
        try {
            if (!checkSessionConfigured()) {
                return;
            }
            w();
        } catch (UnsatisfiedLinkError ex) {
            System.err.println(nativeMissingMessage);
        } catch (NoClassDefFoundError ex) {
            System.err.println(nativeMissingMessage);
        }
    }

    private static native void w();

    /**
     * Disables tracking.
     */
    public static void disableTracking() {
        try {
            if (!checkSessionConfigured()) {
                return;
            }
            t();
        } catch (UnsatisfiedLinkError ex) {
            System.err.println(nativeMissingMessage);
        } catch (NoClassDefFoundError ex) {
            System.err.println(nativeMissingMessage);
        }
    }

    private static native void t();

    /**
     * Enables tracking.
     */
    public static void enableTracking() {
        try {
            if (!checkSessionConfigured()) {
                return;
            }
            u();
        } catch (UnsatisfiedLinkError ex) {
            System.err.println(nativeMissingMessage);
        } catch (NoClassDefFoundError ex) {
            System.err.println(nativeMissingMessage);
        }
    }

    private static native void u();

    /**
     * A null file is ignored. Only the first non-null file marks a snapshot as pending in
     * AgentBootstrap; later calls just replace the file that will be written.
     */
    public static void setSnapshotFile(File file) {
        if (file == null) {
            return;
        }
        if (snapshotFile == null) {
            snapshotFile = file;
            AgentBootstrap.setSnapshotPending(true);
        } else {
            snapshotFile = file;
        }
    }

    /**
     * Writes to the most recently set file on the calling thread, and does nothing until
     * setSnapshotFile has been called.
     */
    static void saveCurrentSnapshot() {
        File file = snapshotFile;
        if (file != null) {
            exportSnapshot(file, true);
        }
    }

    /**
     * Varargs lets callers list the lambda flags inline; listing none gives an empty array rather
     * than null.
     */
    public static void startTrackingWithFlags(String className, boolean includeLambdaBodies, boolean... trackedLambdaIndices) {
        trackClassMethods(className, true, includeLambdaBodies, trackedLambdaIndices);
    }

    public static void stopTracking(String className) {
        // Stopping passes false for lambda bodies and null for the lambda flags.
        trackClassMethods(className, false, false, null);
    }

    public static void startMethodTracking(String className, String methodNames[], ControlSource controlSource, MetricType metricType) {
        trackMethods(className, methodNames, controlSource, metricType, true);
    }

    public static void stopMethodTracking(String className, String methodNames[], ControlSource controlSource, MetricType metricType) {
        trackMethods(className, methodNames, controlSource, metricType, false);
    }

    private static synchronized void trackMethods(String className, String[] methodSignatures, ControlSource controlSource, MetricType metricType,
                                                  boolean enable) {
        try {
            if (!checkSessionConfigured()) {
                return;
            }
            // The method signatures, control source and metric type travel together as one
            // TrackingInfo.
            AgentBootstrap.setProbeTracking(className, new TrackingInfo(methodSignatures, controlSource, metricType), enable, true);
        } catch (IllegalArgumentException e) {
            System.err.println("ZendeNo> Tracking " + metricType + " of " + controlSource + " for " + className + " is not available");
        } catch (UnsatisfiedLinkError ex) {
            System.err.println(nativeMissingMessage);
        } catch (NoClassDefFoundError ex) {
            System.err.println(nativeMissingMessage);
        }
    }

    public static synchronized void trackClassMethods(String classDescriptor, boolean enable, boolean includeLambdaBodies,
                                                      boolean[] trackedLambdaIndices) {
        try {
            if (!checkSessionConfigured()) {
                return;
            }
            // The class descriptor is first mapped through BaseConfig.mapProbeName before
            // recording is switched.
            AgentBootstrap.setProbeRecording(BaseConfig.mapProbeName(classDescriptor), enable, includeLambdaBodies, trackedLambdaIndices, true);
        } catch (UnsatisfiedLinkError ex) {
            System.err.println(nativeMissingMessage);
        } catch (NoClassDefFoundError ex) {
            System.err.println(nativeMissingMessage);
        }
    }

    @CheckReturnValue
    private static boolean checkSessionConfigured() {
        // onAgentLoaded runs on every checked control call, even when the session check then
        // fails; @CheckReturnValue marks that callers must stop on false.
        AgentBootstrap.onAgentLoaded();
        if (!SessionLoader.initialized) {
            System.err.println(sessionMissingMessage);
            return false;
        }
        return true;
    }

    public static void setLogOutput(boolean enabled, String filePrefix) {
        try {
            // No session check here; only link errors are caught.
            TriggerRegistry.setTriggerEnabled(enabled, filePrefix);
        } catch (UnsatisfiedLinkError ex) {
            System.err.println(nativeMissingMessage);
        } catch (NoClassDefFoundError ex) {
            System.err.println(nativeMissingMessage);
        }
    }

    public static void setDebugFlag(boolean enabled) {
        // Writes the field directly, with no session check and no link-error handling.
        TriggerRegistry.enabled = enabled;
    }
}
