/*
 * Handles calls to methods of a controller API class and a thread-state class, each routed to a
 * same-named or numbered handler in this class that forwards to a static ProbeControl or
 * AgentBootstrap call. getInterceptionMethods builds the routing table: owner class, method name
 * and descriptor pick the intercepted method, the target name picks the handler, and the parameter
 * indices pick which call arguments follow the origin class and instance. Option objects arrive
 * untyped and are read by reflection through no-argument boolean getters found by name, as in
 * readBooleanOption. A getter that is missing or fails leaves the default of a freshly built
 * ProbeFlags, ProbeOptions or ProbeFeatures in place. The class keeps no mutable state of its own,
 * only constant tables.
 */
package com.torrenex.agent.base.interceptor;

import com.torrenex.agent.base.AgentBootstrap;
import com.torrenex.agent.base.api.probe.ControlSource;
import com.torrenex.agent.base.api.probe.MetricType;
import com.torrenex.agent.base.api.probe.ProbeControl;
import com.torrenex.agent.base.api.probe.ProbeFeatures;
import com.torrenex.agent.base.api.probe.ProbeFlags;
import com.torrenex.agent.base.api.probe.ProbeOptions;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.io.File;
import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;

public class ControllerInterceptor extends RecordingInterceptor
{
    /**
     * JVM internal (slash-separated) name of the controller class, used as the owner of every
     * definition except the last two.
     */
    private static final String CONTROLLER_CLASS = "com/torrenex/agent/base/api/controller/Controller";
    /**
     * Owner of the enter and exit definitions, which route to enterThreadState and
     * exitThreadState.
     */
    private static final String THREAD_STATE_CLASS = "com/torrenex/agent/base/api/probe/injected/ThreadState";

    public ControllerInterceptor()
    {
        super(true);
    }

    /**
     * Overloads with the same name are told apart only by their descriptor, so each gets its own
     * handler name, such as startCPURecording2 for the (ZLTrackingOptions;)V form. A handler takes
     * origin and instance first and then one parameter per listed index, in index order: indices
     * {0, 1} on that overload deliver recordCPUTime and the options object as the handler's third
     * and fourth arguments.
     */
    public InterceptionMethod[] getInterceptionMethods()
    {
        // each entry names the handler method of this class and the indices of the arguments passed to it
        return new InterceptionMethod[]{
                new InterceptionDefinition(CONTROLLER_CLASS, "startCPURecording", "(Z)V", 6144).setTargetMethodName("startCPURecording").setEnterParameterIndices(SLOTS_0),
                new InterceptionDefinition(CONTROLLER_CLASS, "startCPURecording", "(ZLcom/zendeno/api/controller/TrackingOptions;)V", 6144).setTargetMethodName("startCPURecording2").setEnterParameterIndices(SLOTS_0_1),
                new InterceptionDefinition(CONTROLLER_CLASS, "stopCPURecording", "()V", 6144).setTargetMethodName("stopCPURecording"),
                new InterceptionDefinition(CONTROLLER_CLASS, "startProbeRecording", "(Ljava/lang/String;Z)V", 6144).setTargetMethodName("startProbeRecording").setEnterParameterIndices(SLOTS_0_1),
                new InterceptionDefinition(CONTROLLER_CLASS, "startProbeRecording", "(Ljava/lang/String;Lcom/zendeno/api/controller/ProbeRecordingOptions;)V", 6144).setTargetMethodName("startProbeRecording2").setEnterParameterIndices(SLOTS_0_1),
                new InterceptionDefinition(CONTROLLER_CLASS, "stopProbeRecording", "(Ljava/lang/String;)V", 6144).setTargetMethodName("stopProbeRecording").setEnterParameterIndices(SLOTS_0),
                new InterceptionDefinition(CONTROLLER_CLASS, "startProbeTracking", "(Ljava/lang/String;[Ljava/lang/String;Lcom/zendeno/api/controller/ProbeObjectType;Lcom/zendeno/api/controller/ProbeValueType;)V", 6144).setTargetMethodName("startProbeTracking").setEnterParameterIndices(SLOTS_0_TO_3),
                new InterceptionDefinition(CONTROLLER_CLASS, "stopProbeTracking", "(Ljava/lang/String;[Ljava/lang/String;Lcom/zendeno/api/controller/ProbeObjectType;Lcom/zendeno/api/controller/ProbeValueType;)V", 6144).setTargetMethodName("stopProbeTracking").setEnterParameterIndices(SLOTS_0_TO_3),
                new InterceptionDefinition(CONTROLLER_CLASS, "startComplexityRecording", "()V", 6144).setTargetMethodName("startComplexityRecording"),
                new InterceptionDefinition(CONTROLLER_CLASS, "stopComplexityRecording", "()V", 6144).setTargetMethodName("stopComplexityRecording"),
                new InterceptionDefinition(CONTROLLER_CLASS, "startCallTracer", "(IZZ)V", 6144).setTargetMethodName("startCallTracer").setEnterParameterIndices(SLOTS_0_1_2),
                new InterceptionDefinition(CONTROLLER_CLASS, "stopCallTracer", "()V", 6144).setTargetMethodName("stopCallTracer"),
                new InterceptionDefinition(CONTROLLER_CLASS, "startMonitorRecording", "()V", 6144).setTargetMethodName("startMonitorRecording"),
                new InterceptionDefinition(CONTROLLER_CLASS, "startMonitorRecording", "(II)V", 6144).setTargetMethodName("startMonitorRecording2").setEnterParameterIndices(SLOTS_0_1),
                new InterceptionDefinition(CONTROLLER_CLASS, "stopMonitorRecording", "()V", 6144).setTargetMethodName("stopMonitorRecording"),
                new InterceptionDefinition(CONTROLLER_CLASS, "startAllocRecording", "(Z)V", 6144).setTargetMethodName("startAllocRecording").setEnterParameterIndices(SLOTS_0),
                new InterceptionDefinition(CONTROLLER_CLASS, "startAllocRecording", "(ZLcom/zendeno/api/controller/TrackingOptions;)V", 6144).setTargetMethodName("startAllocRecording2").setEnterParameterIndices(SLOTS_0_1),
                new InterceptionDefinition(CONTROLLER_CLASS, "stopAllocRecording", "()V", 6144).setTargetMethodName("stopAllocRecording"),
                new InterceptionDefinition(CONTROLLER_CLASS, "addBookmark", "(Ljava/lang/String;)V", 6144).setTargetMethodName("addBookmark").setEnterParameterIndices(SLOTS_0),
                new InterceptionDefinition(CONTROLLER_CLASS, "addBookmark", "(Ljava/lang/String;IZ)V", 6144).setTargetMethodName("addBookmark2").setEnterParameterIndices(SLOTS_0_1_2),
                new InterceptionDefinition(CONTROLLER_CLASS, "triggerThreadDump", "()V", 6144).setTargetMethodName("triggerThreadDump"),
                new InterceptionDefinition(CONTROLLER_CLASS, "triggerHeapDump", "()V", 6144).setTargetMethodName("triggerHeapDump"),
                new InterceptionDefinition(CONTROLLER_CLASS, "triggerHeapDump", "(Lcom/zendeno/api/controller/HeapDumpOptions;)V", 6144).setTargetMethodName("triggerHeapDump2").setEnterParameterIndices(SLOTS_0),
                new InterceptionDefinition(CONTROLLER_CLASS, "markHeap", "()V", 6144).setTargetMethodName("markHeap"),
                new InterceptionDefinition(CONTROLLER_CLASS, "saveSnapshot", "(Ljava/io/File;)V", 6144).setTargetMethodName("saveSnapshot").setEnterParameterIndices(SLOTS_0),
                new InterceptionDefinition(CONTROLLER_CLASS, "startThreadProfiling", "()V", 6144).setTargetMethodName("startThreadProfiling"),
                new InterceptionDefinition(CONTROLLER_CLASS, "stopThreadProfiling", "()V", 6144).setTargetMethodName("stopThreadProfiling"),
                new InterceptionDefinition(CONTROLLER_CLASS, "startVMTelemetryRecording", "()V", 6144).setTargetMethodName("startVMTelemetryRecording"),
                new InterceptionDefinition(CONTROLLER_CLASS, "stopVMTelemetryRecording", "()V", 6144).setTargetMethodName("stopVMTelemetryRecording"),
                new InterceptionDefinition(CONTROLLER_CLASS, "saveSnapshotOnExit", "(Ljava/io/File;)V", 6144).setTargetMethodName("saveSnapshotOnExit").setEnterParameterIndices(SLOTS_0),
                new InterceptionDefinition(CONTROLLER_CLASS, "enableTriggerGroup", "(ZLjava/lang/String;)V", 6144).setTargetMethodName("enableTriggerGroup").setEnterParameterIndices(SLOTS_0_1),
                new InterceptionDefinition(CONTROLLER_CLASS, "enableTriggers", "(Z)V", 6144).setTargetMethodName("enableTriggers").setEnterParameterIndices(SLOTS_0),
                new InterceptionDefinition(THREAD_STATE_CLASS, "enter", "()V", 6144).setTargetMethodName("enterThreadState"),
                new InterceptionDefinition(THREAD_STATE_CLASS, "exit", "()V", 6144).setTargetMethodName("exitThreadState")
        };
    }

    /**
     * These index arrays are declared after the method that uses them, but as static fields they
     * are set at class initialization, before any instance can call getInterceptionMethods. The
     * same array instances are passed to several definitions.
     */
    private static final int[] SLOTS_0 = new int[] { 0 };
    private static final int[] SLOTS_0_1 = new int[] { 0, 1 };
    private static final int[] SLOTS_0_1_2 = new int[] { 0, 1, 2 };
    private static final int[] SLOTS_0_TO_3 = new int[] { 0, 1, 2, 3 };

    public void startCPURecording(Class origin, Object instance, boolean recordCPUTime)
    {
        ProbeControl.setEnabled(recordCPUTime);
    }

    /**
     * The options object is converted by createThreadOptions before the boolean and the resulting
     * ProbeFeatures go to ProbeControl.setFeature.
     */
    public void startCPURecording2(Class origin, Object instance, boolean recordCPUTime, Object options)
    {
        ProbeControl.setFeature(recordCPUTime, createThreadOptions(options));
    }

    public void stopCPURecording(Class origin, Object instance)
    {
        ProbeControl.clear();
    }

    public void startProbeRecording(Class origin, Object instance, String probeName, boolean includeParameters)
    {
        ProbeControl.setProbeEnabled(probeName, includeParameters);
    }

    /**
     * Builds ProbeFlags from two getters on the options object. Each flag starts at the value a
     * new ProbeFlags reports, so a missing getter keeps that value and only logs a warning. A null
     * options fails at getClass with a NullPointerException, before any ProbeControl call.
     */
    public void startProbeRecording2(Class origin, Object instance, String probeName, Object options)
    {
        Class optionsClass = options.getClass();
        ProbeFlags probeFlags = new ProbeFlags();
        // The isEvents getter feeds the include-children flag, and isConnectionLeaks feeds the
        // recursive flag on the next line.
        probeFlags.setIncludeChildren(getBooleanOption(options, optionsClass, "isEvents", probeFlags.getIncludeChildren()));
        probeFlags.setRecursive(getBooleanOption(options, optionsClass, "isConnectionLeaks", probeFlags.getRecursive()));
        ProbeControl.setProbeFlags(probeName, probeFlags);
    }

    public void stopProbeRecording(Class origin, Object instance, String probeName)
    {
        ProbeControl.removeProbe(probeName);
    }

    /**
     * Both enums are converted by constant name, not ordinal, so the caller's enum constants must
     * carry names that exist in ControlSource and MetricType. Otherwise valueOf throws
     * IllegalArgumentException, and a null enum throws NullPointerException, both before addProbe
     * runs.
     */
    public void startProbeTracking(Class origin, Object instance, String probeName, String[] fullMethodNames, Enum probeObjectType, Enum probeValueType)
    {
        ProbeControl.addProbe(probeName, fullMethodNames, ControlSource.valueOf(probeObjectType.name()), MetricType.valueOf(probeValueType.name()));
    }

    /**
     * Takes the same arguments and performs the same name-based enum conversion as
     * startProbeTracking, but hands them to ProbeControl.replaceProbe.
     */
    public void stopProbeTracking(Class origin, Object instance, String probeName, String[] fullMethodNames, Enum probeObjectType, Enum probeValueType)
    {
        ProbeControl.replaceProbe(probeName, fullMethodNames, ControlSource.valueOf(probeObjectType.name()), MetricType.valueOf(probeValueType.name()));
    }

    public void startComplexityRecording(Class origin, Object instance)
    {
        ProbeControl.enable();
    }

    public void stopComplexityRecording(Class origin, Object instance)
    {
        ProbeControl.disable();
    }

    /**
     * The three intercepted arguments (indices 0 to 2) pass through unchanged to
     * ProbeControl.setLimits.
     */
    public void startCallTracer(Class origin, Object instance, int callCountThreshold, boolean recordCPUTime, boolean recordMethodSources)
    {
        ProbeControl.setLimits(callCountThreshold, recordCPUTime, recordMethodSources);
    }

    public void stopCallTracer(Class origin, Object instance)
    {
        ProbeControl.flush();
    }

    public void startMonitorRecording(Class origin, Object instance)
    {
        ProbeControl.report();
    }

    /**
     * Both int thresholds from the (II)V overload pass straight to ProbeControl.setLimit.
     */
    public void startMonitorRecording2(Class origin, Object instance, int monitorEventThreshold, int lockEventThreshold)
    {
        ProbeControl.setLimit(monitorEventThreshold, lockEventThreshold);
    }

    public void stopMonitorRecording(Class origin, Object instance)
    {
        ProbeControl.snapshot();
    }

    public void startAllocRecording(Class origin, Object instance, boolean recordArrays)
    {
        ProbeControl.setDebug(recordArrays);
    }

    /**
     * Shares createThreadOptions with startCPURecording2, so both overloads that take an options
     * object read the same getters.
     */
    public void startAllocRecording2(Class origin, Object instance, boolean recordArrays, Object options)
    {
        ProbeControl.setFeatureOption(recordArrays, createThreadOptions(options));
    }

    public void stopAllocRecording(Class origin, Object instance)
    {
        ProbeControl.start();
    }

    public void addBookmark(Class origin, Object instance, String bookmarkText)
    {
        ProbeControl.activateProbe(bookmarkText);
    }

    /**
     * Forwards the text, the int and the boolean of the (Ljava/lang/String;IZ)V overload unchanged
     * to ProbeControl.setProbeLimit.
     */
    public void addBookmark2(Class origin, Object instance, String bookmarkText, int color, boolean generatePlot)
    {
        ProbeControl.setProbeLimit(bookmarkText, color, generatePlot);

    }

    public void triggerThreadDump(Class origin, Object instance)
    {
        ProbeControl.stop();
    }

    public void triggerHeapDump(Class origin, Object instance)
    {
        ProbeControl.useDefaultOptions();
    }

    /**
     * Eight getters on the options object each set one ProbeOptions field. Each field keeps its
     * new-instance value when its getter is absent, returns null or throws, and each such case
     * prints one line to standard error. A null options object fails at getClass.
     */
    @SuppressWarnings("boxing")
    public void triggerHeapDump2(Class origin, Object instance, Object options)
    {
        Class optionsClass = options.getClass();
        ProbeOptions probeOptions = new ProbeOptions();
        probeOptions.setTraceEnabled(getBooleanOption(options, optionsClass, "isFullGc", probeOptions.getTraceEnabled()));
        probeOptions.setPlatformSpecific(getBooleanOption(options, optionsClass, "isPrimitiveData", probeOptions.getPlatformSpecific()));
        probeOptions.setUseCache(getBooleanOption(options, optionsClass, "isCalculateRetainedSizes", probeOptions.getUseCache()));
        probeOptions.setShared(getBooleanOption(options, optionsClass, "isSelectRecorded", probeOptions.getShared()));
        probeOptions.setCollectStats(getBooleanOption(options, optionsClass, "isRetainSoftReferences", probeOptions.getCollectStats()));
        probeOptions.setVerbose(getBooleanOption(options, optionsClass, "isRetainWeakReferences", probeOptions.getVerbose()));
        probeOptions.setSynchronous(getBooleanOption(options, optionsClass, "isRetainPhantomReferences", probeOptions.getSynchronous()));
        probeOptions.setTrackOwners(getBooleanOption(options, optionsClass, "isRetainFinalizerReferences", probeOptions.getTrackOwners()));
        ProbeControl.setOptions(probeOptions);
    }

    public void markHeap(Class origin, Object instance)
    {
        ProbeControl.unload();
    }

    /**
     * The file argument goes to ProbeControl.loadConfig as given, with no check for null or
     * existence.
     */
    public void saveSnapshot(Class origin, Object instance, File file)
    {
        ProbeControl.loadConfig(file);
    }

    public void startThreadProfiling(Class origin, Object instance)
    {
        ProbeControl.dump();
    }

    public void stopThreadProfiling(Class origin, Object instance)
    {
        ProbeControl.saveState();
    }

    public void startVMTelemetryRecording(Class origin, Object instance)
    {
        ProbeControl.initialize();
    }

    public void stopVMTelemetryRecording(Class origin, Object instance)
    {
        ProbeControl.close();
    }

    /**
     * Forwards the file unchanged to ProbeControl.storeConfig.
     */
    public void saveSnapshotOnExit(Class origin, Object instance, File file)
    {
        ProbeControl.storeConfig(file);
    }

    /**
     * The declared IllegalArgumentException is unchecked, so the clause only documents it; the
     * flag and pattern are passed through to ProbeControl.setAgentFilter.
     */
    public void enableTriggerGroup(Class origin, Object instance, boolean enable, String regex) throws IllegalArgumentException
    {
        ProbeControl.setAgentFilter(enable, regex);
    }

    public void enableTriggers(Class origin, Object instance, boolean enable)
    {
        ProbeControl.setVerbose(enable);
    }

    /**
     * The enum is converted to an int mode by its ordinal through toOptionFlags before it reaches
     * AgentBootstrap.
     */
    public void enterThreadState(Class origin, Enum flagsEnum)
    {
        AgentBootstrap.setProtocolMode(toOptionFlags(flagsEnum));
    }

    public void exitThreadState(Class origin, Object instance)
    {
        AgentBootstrap.startSamplerNative();
    }

    /**
     * Maps the enum's declaration position to an int: ordinal 1 gives 2, 2 gives 3, 3 gives 5, and
     * ordinal 0 or any ordinal from 4 up gives 1. Because it keys on ordinal(), reordering the
     * enum's constants changes the result even if names stay the same. A null argument throws
     * NullPointerException.
     */
    public static int toOptionFlags(Enum flagsEnum)
    {
        switch (flagsEnum.ordinal())
        {
        case 1:
            return 2;
        case 2:
            return 3;
        case 3:
            return 5;
        default:
            return 1;
        }
    }

    /**
     * Reads thread-related getters into a ProbeFeatures for both TrackingOptions overloads. Most
     * fields use getBooleanOption, which warns when a getter is missing. The memory and GC fields
     * use readBooleanOption with warnings off, so options classes that lack those getters stay
     * silent.
     */
    @NotNull
    private static ProbeFeatures createThreadOptions(Object options)
    {
        Class optionsClass = options.getClass();
        ProbeFeatures probeFeatures = new ProbeFeatures();
        probeFeatures.setArguments(getBooleanOption(options, optionsClass, "isThreadStart", probeFeatures.getArguments()));
        probeFeatures.setReturnValue(getBooleanOption(options, optionsClass, "isExecutors", probeFeatures.getReturnValue()));
        probeFeatures.setCaller(getBooleanOption(options, optionsClass, "isAwt", probeFeatures.getCaller()));
        probeFeatures.setException(getBooleanOption(options, optionsClass, "isSwt", probeFeatures.getException()));
        probeFeatures.setStackTrace(getBooleanOption(options, optionsClass, "isRmi", probeFeatures.getStackTrace()));
        // Memory is resolved in two layers: the isHttp result, or getMemory() when isHttp is
        // missing, becomes the default for isWebServices. So isWebServices wins when present; for
        // example, a class with isHttp returning true and no isWebServices yields true. A getter
        // that exists but throws still prints, because only the missing-method case honours the
        // warning flag.
        boolean threading = readBooleanOption(options, optionsClass, "isWebServices", readBooleanOption(options, optionsClass, "isHttp", probeFeatures.getMemory(), false), false);
        probeFeatures.setMemory(threading);
        probeFeatures.setThreads(getBooleanOption(options, optionsClass, "isRemoteEjb", probeFeatures.getThreads()));
        // Like the memory field, the GC field is read from isKotlinCoroutines without a
        // missing-method warning and otherwise keeps getGc().
        boolean allocations = readBooleanOption(options, optionsClass, "isKotlinCoroutines", probeFeatures.getGc(), false);
        probeFeatures.setGc(allocations);
        return probeFeatures;
    }

    /**
     * Same as readBooleanOption with the missing-getter warning switched on.
     */
    private static boolean getBooleanOption(Object o, Class<?> optionsClass, String methodName, boolean defaultValue)
    {
        return readBooleanOption(o, optionsClass, methodName, defaultValue, true);
    }

    /**
     * Returns the getter's boolean, or defaultValue when the value cannot be obtained.
     * Class.getMethod sees only public methods, including inherited ones, and here only the
     * zero-argument overload.
     */
    private static boolean readBooleanOption(Object o, Class<?> optionsClass, String methodName, boolean defaultValue, boolean displayWarning)
    {
        try
        {
            Method method = optionsClass.getMethod(methodName);
            // A null return fails the unboxing cast with NullPointerException, and a non-Boolean
            // return fails with ClassCastException. Both land in the Throwable branch below.
            return (Boolean) method.invoke(o);
        }
        catch (NoSuchMethodException e)
        {
            // Only a missing getter can be silenced. The callers that pass false use this to probe
            // getters that some options classes lack.
            if (displayWarning)
            {
                System.err.println("ZendeNo> In Controller API: " + e.toString());
            }
            return defaultValue;
        }
        catch (Throwable t)
        {
            System.err.println("ZendeNo> In Controller API: " + t.toString());
            return defaultValue;
        }
    }

}
