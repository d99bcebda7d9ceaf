package com.torrenex.agent.base.complexity;

import com.torrenex.agent.base.AgentBootstrap;
import com.torrenex.agent.base.config.ConfigKeys;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.trigger.xml.ConfigNode;
import com.torrenex.agent.base.util.collections.primitive.NameList;
import com.torrenex.agent.base.util.collections.primitive.Cache;
import com.torrenex.agent.base.util.collections.primitive.HashIdMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.annotation.concurrent.GuardedBy;

/**
 * Records per-call timings keyed by an input value computed by a script, for methods configured by
 * id. Calls are reported through recordInvocation and endInvocation, which must be paired on the
 * same thread.
 */
public class ComplexityRecorder {
    /**
     * Maps a method to its id; also used as the lock that serializes configure and reconfigure.
     */
    @GuardedBy("allMethodsToId")
    private static final Map<InterceptionMethod, Integer> methodIds = new HashMap<InterceptionMethod, Integer>();
    @SuppressWarnings("unchecked")
    private static volatile Cache<ComplexityConfiguration> configs = (Cache<ComplexityConfiguration>) new HashIdMap();
    private static volatile boolean enabled = false;
    private static volatile boolean dataReady;
    private static volatile boolean reportPending;
    /**
     * Per-thread nesting state. Every push adds one slot, null when the call is not measured, so
     * that pop always removes the slot matching the current call.
     */
    private static class CallStack {
        private List<ComplexityConfiguration> stack;
        private NameList<Invocation> invocations = new NameList<Invocation>();

        public Invocation push(ComplexityConfiguration configuration) {
            Invocation invocation = null;
            if (configuration != null) {
                boolean add = stack == null;
                if (add) {
                    stack = new ArrayList<ComplexityConfiguration>();
                } else {
                    // A configuration already on the stack is a recursive call; only the outermost
                    // call is timed.
                    add = !stack.contains(configuration);
                }
                if (add) {
                    stack.add(configuration);
                    invocation = new Invocation(configuration);
                }
            }
            invocations.add(invocation);
            return invocation;
        }

        public void pop() {
            if (!invocations.isEmpty()) {
                Invocation invocation = invocations.pop();
                if (invocation != null) {
                    invocation.stop();
                    // The slot is removed even when the invocation was null, keeping pushes and
                    // pops balanced.
                    stack.remove(invocation.configuration);
                }
            }
        }
    }
    private static ThreadLocal<CallStack> threadState = new ThreadLocal<CallStack>() {
        protected CallStack createCallStack() {
            return new CallStack();
        }

        @Override
        protected CallStack initialValue() {
            return createCallStack();
        }
    };
    private static class Invocation {
        private final ComplexityConfiguration configuration;
        private long startValue;
        private long startTime;

        public Invocation(ComplexityConfiguration configuration) {
            this.configuration = configuration;
        }

        public void start(long value) {
            startValue = value;
            startTime = System.nanoTime();
        }

        /**
         * A negative start value means the script gave no usable input, and no sample is kept.
         */
        public void stop() {
            if (startValue >= 0) {
                long time = System.nanoTime() - startTime;
                // ignore the measurement if time went backwards
                if (time >= 0) {
                    configuration.addSample(startValue, time);
                }
            }
        }

    }

    public static void recordInvocation(
        int methodId,
        Class clazz,
        Object thiz,
        Object a1,
        Object a2,
        Object a3,
        Object a4,
        Object a5) {
        // Fetched before the try so the finally block always pushes, even if the lookup throws,
        // keeping endInvocation balanced.
        CallStack callStack = threadState.get();
        ComplexityConfiguration configuration = null;
        try {
            if (enabled) {
                configuration = configs.get(methodId);
            }
        } finally {
            Invocation invocation = callStack.push(configuration);
            if (invocation != null) {
                invocation.start(configuration.invoke(clazz, thiz, a1, a2, a3, a4, a5));
            }
        }
    }

    public static void recordInvocation(int methodId, Class clazz, Object thiz, Object[] args) {
        CallStack callStack = threadState.get();
        ComplexityConfiguration configuration = null;
        try {
            if (enabled) {
                configuration = configs.get(methodId);
            }
        } finally {
            Invocation invocation = callStack.push(configuration);
            if (invocation != null) {
                invocation.start(configuration.invoke(clazz, thiz, args));
            }
        }
    }

    public static void endInvocation() {
        threadState.get().pop();
    }

    /**
     * Rebuilds all method ids and configurations from the settings tree. The enabled children must
     * line up one to one with methodIdArray; if the counts differ, everything is cleared. Entries
     * need a compiled script class name and a positive id.
     */
    public static void configure(ConfigNode rootNode, int[] methodIdArray) throws IOException {
        synchronized (methodIds) {
            methodIds.clear();
            @SuppressWarnings("unchecked")
            Cache<ComplexityConfiguration> newConfigs = (Cache<ComplexityConfiguration>) new HashIdMap();
            if (methodIdArray != null && rootNode != null) {
                List<ConfigNode> children = enabledChildren(rootNode);
                if (children.size() == methodIdArray.length) {
                    for (int i = 0; i < methodIdArray.length; i++) {
                        ConfigNode problemNode = children.get(i);
                        String className = problemNode.getAttribute("className", "");
                        String methodName = problemNode.getAttribute("methodName", "");
                        String signature = problemNode.getAttribute("signature", "");
                        int methodId = methodIdArray[i];
                        ConfigNode scriptNode = ConfigKeys.findChildElement(problemNode, "script");
                        if (scriptNode != null) {
                            String compiledClassName = scriptNode.getAttribute("compiledClassName");
                            if (compiledClassName != null && compiledClassName.length() > 0 && methodId > 0) {
                                methodIds.put(new InterceptionMethod(className, methodName, signature), methodId);
                                newConfigs.put(methodId, new ComplexityConfiguration(
                                    compiledClassName,
                                    className,
                                    methodName,
                                    signature));
                            }
                        }
                    }
                }
            }
            configs = newConfigs;
        }
    }

    /**
     * Builds configurations from stored entries, reusing known method ids and looking up unknown
     * ones. Newly resolved classes are registered with the bootstrap; methods whose id stays
     * negative are skipped. Existing ids are kept, unlike configure.
     */
    public static void reconfigure(Collection<ComplexityStore.Entry> entries) throws IOException {
        synchronized (methodIds) {
            @SuppressWarnings("unchecked")
            Cache<ComplexityConfiguration> newConfigs = (Cache<ComplexityConfiguration>) new HashIdMap();
            Set<String> classNames = new HashSet<String>();
            for (ComplexityStore.Entry entry : entries) {
                InterceptionMethod key = new InterceptionMethod(
                    entry.getClassName(),
                    entry.getMethodName(),
                    entry.getSignature());
                Integer methodId = methodIds.get(key);
                if (methodId == null) {
                    // method not known yet: look up its id
                    methodId = ErrorReporter.lookupMethodId(entry.getClassName(), entry.getMethodName(), entry.getSignature());
                    if (methodId >= 0) {
                        classNames.add(entry.getClassName());
                        methodIds.put(key, methodId);
                    }
                }
                if (methodId >= 0) {
                    newConfigs.put(methodId, new ComplexityConfiguration(
                        entry.getName(),
                        entry.getClassName(),
                        entry.getMethodName(),
                        entry.getSignature()));
                }
            }
            configs = newConfigs;
            if (!classNames.isEmpty()) {
                AgentBootstrap.registerClassNames(classNames.toArray(new String[0]));
            }
        }
    }

    protected static List<ConfigNode> enabledChildren(ConfigNode rootNode) {
        Vector<ConfigNode> childNodes = rootNode.getChildren();
        List<ConfigNode> children = new ArrayList<ConfigNode>();
        for (int i = 0; i < childNodes.size(); i++) {
            ConfigNode child = childNodes.get(i);
            if (child.getBoolean("enabled", true)) {
                children.add(child);
            }
        }
        return children;
    }

    /**
     * Turning recording off snapshots and clears every configuration's samples and flags the data
     * for reporting. Errors are printed and not propagated.
     */
    public static synchronized void setEnabled(boolean enabled) {
        try {
            boolean previousState = ComplexityRecorder.enabled;
            ComplexityRecorder.enabled = enabled;
            if (!enabled && previousState) {
                List<ComplexityMethodData> snapshots = new ArrayList<ComplexityMethodData>();
                for (ComplexityConfiguration complexityConfiguration : configs.values()) {
                    snapshots.add(complexityConfiguration.snapshot());
                }
                ErrorReporter.getSession().pendingEvents = snapshots;
                dataReady = true;
                reportPending = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the flag and clears it, so each snapshot is reported only once.
     */
    public static boolean takeDataReady() {
        boolean result = dataReady;
        dataReady = false;
        return result;
    }

    public static boolean isReportPending() {
        return reportPending;
    }
}
