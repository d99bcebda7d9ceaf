/*
 * Static, non-instantiable facade over ProfilerController. Every method except legacyInit and
 * legacyShutdown first checks ProfilerController.isDisabled() and returns without effect when it
 * is true; otherwise it forwards its arguments. setProbeEnabled gets this check through
 * setProbeFlags. The synchronized methods lock on ProbeControl.class, so they run one at a time
 * with each other, but not with the unsynchronized ones. The String constants are probe ids for
 * setProbeEnabled and setProbeFlags. Color2 packs an RGB color for setProbeColor.
 */
package com.torrenex.agent.base.api.probe;

import com.torrenex.agent.base.ProfilerController;

import java.io.File;

public class ProbeControl {

    /**
     * These ids are passed as probeId. Only JDBC_PROBE is compared against, in setProbeFlags, to
     * decide whether the recursive flag is sent along.
     */
    public static final String PERSISTENCE_PROBE = "builtin.PersistenceProbe";
    public static final String JDBC_PROBE = "builtin.JdbcProbe";
    public static final String JMS_PROBE = "builtin.JmsProbe";
    public static final String JNDI_PROBE = "builtin.JndiProbe";
    public static final String MONGO_DB_PROBE = "builtin.MongoDbProbe";
    public static final String CASSANDRA_PROBE = "builtin.CassandraProbe";
    public static final String HBASE_PROBE = "builtin.HbaseProbe";
    public static final String HTTP_CLIENT_PROBE = "builtin.HttpClientProbe";
    public static final String RMI_PROBE = "builtin.RmiProbe";
    public static final String WS_PROBE = "builtin.WsProbe";
    public static final String HTTP_SERVER_PROBE = "builtin.HttpServerProbe";
    public static final String FILE_PROBE = "builtin.FileProbe";
    public static final String SOCKET_PROBE = "builtin.SocketProbe";
    public static final String PROCESS_PROBE = "builtin.ProcessProbe";
    public static final String CLASS_LOADER_PROBE = "builtin.ClassLoaderProbe";
    public static final String EXCEPTION_PROBE = "builtin.ExceptionProbe";

    public static final String ALL_CUSTOM = "builtin.AllCustom";

    /**
     * A private constructor with no other constructor means the class is used only through its
     * static members.
     */
    private ProbeControl() {
    }

    /**
     * The disabled check and the call both happen while holding the class lock, so they cannot
     * interleave with the other synchronized setters.
     */
    public static synchronized void setEnabled(boolean isEnabled) {
        if (!ProfilerController.isDisabled()) {
            ProfilerController.setRecording(isEnabled);
        }
    }

    public static synchronized void enable() {
        if (!ProfilerController.isDisabled()) {
            ProfilerController.setAgentEnabled(true);
        }
    }

    public static synchronized void disable() {
        if (!ProfilerController.isDisabled()) {
            ProfilerController.setAgentEnabled(false);
        }
    }

    public static synchronized void setFeature(boolean isEnabled, ProbeFeatures activeFeatures) {
        if (!ProfilerController.isDisabled()) {
            ProfilerController.setRecordingWithFilter(isEnabled, activeFeatures);
        }
    }

    /**
     * true maps to INCLUDE_CHILDREN and false to DEFAULT; both leave recursive false. So enabling
     * JDBC_PROBE this way sends probeData {false}. The method is not synchronized.
     */
    public static void setProbeEnabled(String probeId, boolean isEnabled) {
        setProbeFlags(probeId, isEnabled ? ProbeFlags.INCLUDE_CHILDREN : ProbeFlags.DEFAULT);
    }

    /**
     * probeId and flags must be non-null when the profiler is not disabled, because equals and the
     * getters are called on them. For any id other than JDBC_PROBE, the data array stays null.
     */
    public static void setProbeFlags(String probeId, ProbeFlags flags) {
        if (!ProfilerController.isDisabled()) {
            boolean[] probeData = null;
            if (probeId.equals(JDBC_PROBE)) {
                probeData = new boolean[] { flags.getRecursive() };
            }
            ProfilerController.startTrackingWithFlags(probeId, flags.getIncludeChildren(), probeData);
        }
    }

    public static void removeProbe(String selectorString) {
        if (!ProfilerController.isDisabled()) {
            ProfilerController.stopTracking(selectorString);
        }
    }

    /**
     * The name, selector array, source and metric type are forwarded untouched. No null or empty
     * checks are done here.
     */
    public static void addProbe(String name, String[] selectorStrings, ControlSource source, MetricType metricType) {
        if (!ProfilerController.isDisabled()) {
            ProfilerController.startMethodTracking(name, selectorStrings, source, metricType);
        }
    }

    public static void replaceProbe(String name, String[] selectorStrings, ControlSource source, MetricType metricType) {
        if (!ProfilerController.isDisabled()) {
            ProfilerController.stopMethodTracking(name, selectorStrings, source, metricType);
        }
    }

    /**
     * Unlike addProbe and removeProbe, this runs under the class lock.
     */
    public static synchronized void clear() {
        if (!ProfilerController.isDisabled()) {
            ProfilerController.finishRecording();
        }
    }

    /**
     * The mb value and both flags are passed on with no range check.
     */
    public static synchronized void setLimits(int mb, boolean enabled, boolean exitEnabled) {
        if (!ProfilerController.isDisabled()) {
            ProfilerController.setMonitoring(mb, enabled, exitEnabled);
        }
    }

    public static synchronized void flush() {
        if (!ProfilerController.isDisabled()) {
            ProfilerController.startMonitoring();
        }
    }

    /**
     * This method and legacyShutdown do nothing at all, not even the disabled check.
     */
    @Deprecated
    public static void legacyInit() {
    }

    @Deprecated
    public static void legacyShutdown() {
    }

    public static void report() {
        if (!ProfilerController.isDisabled()) {
            ProfilerController.useDefaultLimits();
        }
    }

    /**
     * Both limits are forwarded as given, so zero or negative values are accepted here.
     */
    public static void setLimit(int maxInvocationPaths, int maxAllocationSize) {
        if (!ProfilerController.isDisabled()) {
            ProfilerController.setBufferLimits(maxInvocationPaths, maxAllocationSize);
        }
    }

    public static void snapshot() {
        if (!ProfilerController.isDisabled()) {
            ProfilerController.resetCaches();
        }
    }

    public static synchronized void setDebug(boolean activateDebugging) {
        if (!ProfilerController.isDisabled()) {
            ProfilerController.setSuspended(activateDebugging);
        }
    }

    public static synchronized void setFeatureOption(boolean active, ProbeFeatures ctxInfo) {
        if (!ProfilerController.isDisabled()) {
            ProfilerController.setRecordingWithOptions(active, ctxInfo);
        }
    }

    public static synchronized void start() {
        if (!ProfilerController.isDisabled()) {
            ProfilerController.resumeProfiling();
        }
    }

    public static synchronized void activateProbe(String probeName) {
        if (!ProfilerController.isDisabled()) {
            ProfilerController.addMarker(probeName);
        }
    }

    /**
     * A null color forwards null. Otherwise it forwards the packed ARGB value boxed as an Integer;
     * for example, Color2(255,128,0) sends 0xFFFF8000.
     */
    public static synchronized void setProbeColor(String probeName, Color2 color2, boolean enabled) {
        if (!ProfilerController.isDisabled()) {
            ProfilerController.addColoredMarker(probeName, color2 == null ? null : Integer.valueOf(color2.getRgb()), enabled);
        }
    }

    public static synchronized void setProbeLimit(String probeId, int maxInvocations, boolean trackInvocationPath) {
        if (!ProfilerController.isDisabled()) {
            ProfilerController.addColoredMarker(probeId, Integer.valueOf(maxInvocations), trackInvocationPath);
        }
    }

    public static synchronized void stop() {
        if (!ProfilerController.isDisabled()) {
            ProfilerController.flushData();
        }
    }

    /**
     * The disabled check runs twice, here and again in setOptions. The frozen ProbeOptions.DEFAULT
     * preset is shared, so it cannot be changed by the receiver through its setters.
     */
    public static synchronized void useDefaultOptions() {
        if (!ProfilerController.isDisabled()) {
            setOptions(ProbeOptions.DEFAULT);
        }
    }

    public static synchronized void setOptions(ProbeOptions options) {
        if (!ProfilerController.isDisabled()) {
            ProfilerController.saveSnapshot(options);
        }
    }

    public static synchronized void saveState() {
        if (!ProfilerController.isDisabled()) {
            ProfilerController.flushSnapshot();
        }
    }

    public static synchronized void loadConfig(File file) {
        if (!ProfilerController.isDisabled()) {
            ProfilerController.exportSnapshot(file, false);
        }
    }

    public static void dump() {
        if (!ProfilerController.isDisabled()) {
            ProfilerController.resetData();
        }
    }

    public static void close() {
        if (!ProfilerController.isDisabled()) {
            ProfilerController.commitData();
        }
    }

    public static void initialize() {
        if (!ProfilerController.isDisabled()) {
            ProfilerController.disableTracking();
        }
    }

    public static void unload() {
        if (!ProfilerController.isDisabled()) {
            ProfilerController.enableTracking();
        }
    }

    public static void storeConfig(File file) {
        if (!ProfilerController.isDisabled()) {
            ProfilerController.setSnapshotFile(file);
        }
    }

    /**
     * This method itself never throws the declared IllegalArgumentException; any such exception
     * comes from the forwarded call.
     */
    public static void setAgentFilter(boolean enabled, String filter) throws IllegalArgumentException {
        if (!ProfilerController.isDisabled()) {
            ProfilerController.setLogOutput(enabled, filter);
        }
    }

    public static void setVerbose(boolean verbosePackages) {
        if (!ProfilerController.isDisabled()) {
            ProfilerController.setDebugFlag(verbosePackages);
        }
    }

    /**
     * Alpha is fixed at 0xFF, and each component is masked to its low 8 bits, so out-of-range
     * values wrap instead of being rejected: r = 256 becomes 0, and r = -1 becomes 255.
     */
    public static class Color2 {
        private int rgb;

        public Color2(int r, int g, int b) {
            rgb = 0xFF000000 | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | ((b & 0xFF) << 0);
        }

        /**
         * Although private, it is reachable from setProbeColor because ProbeControl encloses this
         * class.
         */
        private int getRgb() {
            return rgb;
        }
    }

}
