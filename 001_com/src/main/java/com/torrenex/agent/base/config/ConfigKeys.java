package com.torrenex.agent.base.config;

import com.torrenex.agent.base.apachehttp.HookSettings;
import com.torrenex.agent.base.probe.ExceptionConfig;
import com.torrenex.agent.base.cassandra.FileFilterConfig;
import com.torrenex.agent.base.cassandra.SqlConfiguration;
import com.torrenex.agent.base.cassandra.JmsConfiguration;
import com.torrenex.agent.base.cassandra.PrimitiveDataInterceptor;
import com.torrenex.agent.base.cassandra.RmiConfig;
import com.torrenex.agent.base.flags.BaseConfig;
import com.torrenex.agent.base.probe.SplitConfiguration;
import com.torrenex.agent.base.hook.jpa.query.JpaSettings;
import com.torrenex.agent.base.interceptor.TrackingConfig;
import com.torrenex.agent.base.script.resolver.ScriptResolverConfig;
import com.torrenex.agent.base.trigger.xml.ConfigNode;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Element and attribute names of the agent config, plus helpers that map probe ids and names to
 * classes and settings.
 */
public abstract class ConfigKeys {

    public static final String SESSIONS = "sessions";
    public static final String SESSION = "session";
    public static final String COMPILED_SCRIPTS = "compiledScripts";
    public static final String TRIGGERS = "triggers";

    public static final String FILE = "file";
    public static final String STDERR = "stderr";
    public static final String STDOUT = "stdout";
    public static final String LOG_TARGET = "logTarget";
    public static final String LOG_FILE = "logFile";

    public static final String COMPILED_CLASS_NAME = "compiledClassName";
    public static final String ENABLED = "enabled";

    public static final String ACTIONS = "actions";

    public static final String USE_GROUP_ID = "useGroupId";
    public static final String GROUP_ID = "groupId";

    public static final String CPU_THRESHOLD = "cpuThreshold";
    public static final String HEAP_THRESHOLD = "heapThreshold";
    public static final String METHOD_INVOCATION = "methodInvocation";
    public static final String IGNORE_RECURSIVE_CALLS = "ignoreRecursiveCalls";

    public static final String METHODS = "methods";
    public static final String METHOD = "method";

    public static final String OOM = "oom";
    public static final String JVM_START = "jvmStart";
    public static final String JVM_STOP = "jvmStop";

    public static final String THRESHOLD = "threshold";

    public static final String MINIMUM_TIME = "minimumTime";
    public static final String MINIMUM_TIME_UNIT = "minimumTimeUnit";
    public static final String USE_BELOW_TIME = "useBelowTime";
    public static final String MINIMUM_BELOW_TIME = "minimumBelowTime";
    public static final String MINIMUM_BELOW_TIME_UNIT = "minimumBelowTimeUnit";
    public static final String INHIBIT_DUPLICATE_TIME = "inhibitDuplicateTime";
    public static final String INHIBIT_DUPLICATE_TIME_UNIT = "inhibitDuplicateTimeUnit";

    public static final String TIMER = "timer";
    public static final String OFFSET_TIME = "offsetTime";
    public static final String OFFSET_TIME_UNIT = "offsetTimeUnit";
    public static final String INTERVAL_TIME = "intervalTime";
    public static final String INTERVAL_TIME_UNIT = "intervalTimeUnit";

    public static final String TYPE = "type";
    public static final String NAME = "name";
    public static final String COUNT = "count";
    public static final String LIMITED = "limited";
    public static final String UNLIMITED = "unlimited";
    public static final String HOURS = "h";
    public static final String MINUTES = "m";
    public static final String SECONDS = "s";

    public static final String CLASS_NAME = "className";
    public static final String METHOD_NAME = "methodName";
    public static final String SIGNATURE = "signature";

    public static final String ADD_BOOKMARK = "addBookmark";
    public static final String DESCRIPTION = "description";

    public static final String USE_CUSTOM_COLOR = "useCustomColor";
    public static final String CUSTOM_COLOR = "customColor";

    /**
     * Both dashed constants hold the same value.
     */
    public static final String DASHED_STYLE = "dashed";
    public static final String DASHED_STYLE_ALT = "dashed";
    public static final String SOLID_STYLE = "solid";
    public static final String NONE_STYLE = "none";

    public static final String HPROF_HEAPDUMP = "hprofHeapdump";

    public static final String OVERRIDE_THREAD_STATUS = "overrideThreadStatus";
    public static final String THREAD_STATUS = "threadStatus";

    public static final String PRINT_MESSAGE = "printMessage";
    public static final String MESSAGE = "message";

    public static final String RUN_SCRIPT = "runScript";
    public static final String SCRIPT = "script";

    public static final String PRINT_METHOD_INVOCATION = "printMethodInvocation";
    public static final String PRINT_STACK_TRACE = "printStackTrace";

    public static final String RUN_INTERCEPTOR_SCRIPT = "runInterceptorScript";
    public static final String ENTER_SCRIPT = "enterScript";
    public static final String EXIT_SCRIPT = "exitScript";
    public static final String EXCEPTION_SCRIPT = "exceptionScript";

    public static final String START_RECORDING = "startRecording";
    public static final String RESET_DATA = "resetData";
    public static final String STOP_RECORDING = "stopRecording";
    public static final String TELEMETRY = "telemetry";
    public static final String THREAD = "thread";
    public static final String ALLOCATION = "allocation";
    public static final String CPU = "cpu";
    public static final String COMPLEXITY = "complexity";
    public static final String MONITORS = "monitors";

    public static final String SAVE_SNAPSHOT = "saveSnapshot";
    /**
     * Same value as FILE.
     */
    public static final String FILE_OUTPUT = "file";
    public static final String NUMBER = "number";

    public static final String RUN_GC = "runGc";

    public static final String SLEEP = "sleep";
    public static final String TIME = "time";
    public static final String TIME_UNIT = "timeUnit";

    public static final String TRIGGER_HEAPDUMP = "triggerHeapdump";
    public static final String FULL_GC = "fullGc";
    public static final String RETAIN_SOFT_REFERENCES = "retainSoftReferences";
    public static final String RETAIN_WEAK_REFERENCES = "retainWeakReferences";
    public static final String RETAIN_PHANTOM_REFERENCES = "retainPhantomReferences";
    public static final String RETAIN_FINALIZER_REFERENCES = "retainFinalizerReferences";
    public static final String ONLY_RECORDED_OBJECTS = "onlyRecordedObjects";
    public static final String RECORD_PRIMITIVE_DATA = "recordPrimitiveData";
    public static final String PRIMITIVE_DATA = "primitiveData";
    public static final String CALCULATE_RETAINED_SIZES = "calculateRetainedSizes";

    public static final String TRIGGER_THREAD_DUMP = "triggerThreadDump";
    public static final String MARK_HEAP = "markHeap";
    public static final String WAIT_FOR_FINISH = "waitForFinish";

    public static final String DESCRIPTION_TYPE = "descriptionType";
    public static final String MANUAL_DESCRIPTION = "manualDescription";

    public static final String START_CALL_TRACER = "startCallTracer";
    public static final String CAP = "cap";
    public static final String RECORD_FILTERED = "recordFiltered";

    public static final String STOP_CALL_TRACER = "stopCallTracer";

    public static final String START_MONITOR_RECORDING = "startMonitorRecording";
    public static final String BLOCKING_THRESHOLD = "blockingThreshold";
    public static final String WAITING_THRESHOLD = "waitingThreshold";

    public static final String STOP_MONITOR_RECORDING = "stopMonitorRecording";

    public static final String START_PROBE_RECORDING = "startProbeRecording";
    public static final String EVENTS = "events";
    public static final String ANNOTATE_PAYLOADS = "annotatePayloads";
    public static final String RECORD_SPECIAL = "recordSpecial";

    public static final String STOP_PROBE_RECORDING = "stopProbeRecording";

    public static final String PROBES = "probes";
    public static final String PROBE = "probe";

    public static final String SCRIPT_PROBES = "scriptProbes";
    public static final String SCRIPT_PROBE = "scriptProbe";
    public static final String ACTION = "action";
    public static final String PAYLOAD_CAP = "payloadCap";
    public static final String PER_THREAD_EVENT_CAP = "perThreadEventCap";
    public static final String DESCRIPTOR_CAP = "descriptorCap";
    public static final String HOTSPOT_PAYLOAD_CAP = "hotspotPayloadCap";
    public static final String RETAIN_STACK_FOR_HOTSPOT_CONSOLIDATION = "retainStackForHotspotConsolidation";

    public static final String JAVA = "java";

    public static final String START_PROBE_TRACKING = "startProbeTracking";

    public static final String STOP_PROBE_TRACKING = "stopProbeTracking";

    /**
     * Same value as DESCRIPTION.
     */
    public static final String DESCRIPTION_KEY = "description";
    public static final String VALUE = "value";
    public static final String OBJECT_TYPE = "objectType";
    public static final String VALUE_TYPE = "valueType";

    public static final String CUSTOM_TELEMETRIES = "customTelemetries";
    public static final String TELEMETRY_ELEMENT = "telemetry";

    public static final String MBEAN_LINE = "mbeanLine";
    public static final String SCRIPT_LINE = "scriptLine";
    public static final String UNIT = "unit";
    public static final String SCALE = "scale";
    public static final String GROUP_AVERAGED = "groupAveraged";
    public static final String STACKED = "stacked";
    public static final String BEAN_NAME = "beanName";
    public static final String ATTRIBUTE_PATH = "attributePath";
    public static final String ENTRY = "entry";

    public static final String SPLIT_METHODS = "splitMethods";

    public static final String COMPLEXITY_METHODS = "complexityMethods";

    public static final String ANNOTATE_CUSTOM_PAYLOADS = "annotateCustomPayloads";

    public static final String ENABLE_TRIGGERS_ON_STARTUP = "enableTriggersOnStartup";

    public static final boolean DEFAULT_ENABLED = true;

    /**
     * Returns the first direct child with the given name, or null if none matches; deeper
     * descendants are never searched.
     */
    public static ConfigNode findChildElement(ConfigNode parent, String name) throws IOException {
        for (ConfigNode child : parent.getChildren()) {
            if (child.getName().equals(name))
                return child;
        }
        return null;
    }

    /**
     * The ids are negative and not contiguous; any id not listed throws a RuntimeException. The
     * returned name is relative to the package prefix used for class bytes.
     */
    public static String probeIdToClassName(int probeId) {
        switch(probeId) {
            case -1:     return "builtin.JdbcProbe";
            case -2:     return "builtin.JmsProbe";
            case -3:     return "builtin.JndiProbe";
            case -4:     return "builtin.HttpServerProbe";
            case -5:     return "builtin.ClassLoaderProbe";
            case -9:     return "builtin.TrackingInterceptor";
            case -12:    return "builtin.ProcessProbe";
            case -10:    return "builtin.FileProbe";
            case -11:    return "builtin.SocketProbe";
            case -13:    return "builtin.PojoProbe";
            case -14:    return "builtin.PersistenceProbe";
            case -19:    return "builtin.ExceptionProbe";
            case -21:    return "builtin.HttpClientProbe";
            case -40:    return "builtin.EmbeddedProbe";
            case -32:    return "builtin.RmiProbe";
            case -33:    return "builtin.WsProbe";
            case -35:    return "builtin.MongoDbProbe";
            case -36:    return "builtin.CassandraProbe";
            case -37:    return "builtin.HbaseProbe";
            case -41:    return "builtin.AllCustom";
            default:
                throw new RuntimeException("probe id " + probeId + " is unknown.");
        }
    }

    /**
     * Returns null for probes without their own settings, such as JNDI or socket probes. The
     * servlet name shares the HTTP server settings even though probeIdToClassName never produces
     * it.
     */
    public static BaseConfig createProbe(String probe) {
        BaseConfig probeSettings = null;
        if (probe.equals("builtin.HttpServerProbe") || probe.equals("builtin.ServletProbe")) {
            probeSettings = new ScriptResolverConfig();
        } else if (probe.equals("builtin.HttpClientProbe")) {
            probeSettings = new HookSettings();
        } else if (probe.equals("builtin.JdbcProbe")) {
            probeSettings = new SqlConfiguration();
        } else if (probe.equals("builtin.PersistenceProbe")) {
            probeSettings = new JpaSettings();
        } else if (probe.equals("builtin.MongoDbProbe")) {
            probeSettings = new PrimitiveDataInterceptor();
        } else if (probe.equals("builtin.JmsProbe")) {
            probeSettings = new JmsConfiguration();
        } else if (probe.equals("builtin.FileProbe")) {
            probeSettings = new FileFilterConfig();
        } else if (probe.equals("builtin.RmiProbe")) {
            probeSettings = new RmiConfig();
        } else if (probe.equals("builtin.TrackingInterceptor")) {
            probeSettings = new TrackingConfig();
        } else if (probe.equals("builtin.EmbeddedProbe")) {
            probeSettings = new SplitConfiguration();
        } else if (probe.equals("builtin.ExceptionProbe")) {
            probeSettings = new ExceptionConfig();
        }
        return probeSettings;
    }

    /**
     * Returns "" when the child is missing, explicitly disabled, has no compiled class name, or
     * cannot be read; enabled defaults to true when the attribute is absent.
     */
    public static String getEnabledCompiledClassName(ConfigNode sessionElement, String name) {
        try {
            ConfigNode child = ConfigKeys.findChildElement(sessionElement, name);
            if (child == null)
                return "";

            if (!child.getBoolean(ConfigKeys.ENABLED, ConfigKeys.DEFAULT_ENABLED))
                return "";

            return child.getAttribute(ConfigKeys.COMPILED_CLASS_NAME, "");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Any failure, for example one raised during JVM shutdown, is ignored.
     */
    public static void deleteOnExit(File file) {
        try {
            file.deleteOnExit();
        } catch (Throwable ignored) {
        }
    }
}
