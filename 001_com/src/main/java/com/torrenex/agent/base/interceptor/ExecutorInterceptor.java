package com.torrenex.agent.base.interceptor;

import com.torrenex.agent.base.CallAgent;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.callee.CallableTracking;
import com.torrenex.agent.base.callee.RunnableTracking;
import com.torrenex.agent.base.flags.BaseConfig;
import com.torrenex.agent.base.flags.BaseInterceptor;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.flags.MetricId;
import com.torrenex.agent.base.cassandra.RmiInterceptor;
import com.torrenex.agent.base.apachehttp.HttpUrlConnectionTracker;
import com.torrenex.agent.base.script.resolver.AbstractServletInterceptor;
import com.torrenex.agent.base.script.resolver.WebServiceTracer;
import com.torrenex.agent.base.shared.proxy.InstrumentedObject;
import com.torrenex.agent.base.support.InstrumentationState;
import com.torrenex.agent.base.api.probe.ProbeFeatures;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.util.ClassDefiner;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

/**
 * Interceptor class that wraps executable classes with another that will note certain metrics.
 */
public class ExecutorInterceptor extends BaseInterceptor {
    /** The internal class for intercepting VertX queue handlers. */
    public static final String VERTX_HANDLER_CLASS = "com/torrenex/agent/base/callee/VertxHandler";

    /** Tracking singleton. */
    private static volatile ExecutorInterceptor instance;
    
    /** Method name for submit methods. */
    private static final String SUBMIT_METHOD = "submit";

    /** Method name for invoke-all methods. */
    private static final String INVOKE_ALL_METHOD = "invokeAll";
    
    /** Method name for invoke-any methods. */
    private static final String INVOKE_ANY_METHOD = "invokeAny";

    /** Method name for schedule methods. */
    private static final String SCHEDULE_METHOD = "schedule";

    /** Tracking type flag to note that no tracking is enabled. */
    public static final int TYPE_NONE = 0;

    /** Tracking type flag to note that thread tracking is enabled. */
    public static final int TYPE_THREAD = 1;

    /** Tracking type flag to note that timer tracking is enabled. */
    public static final int TYPE_TIMER = 1;

    /** Tracking type flag to note that callable tracking is enabled. */
    public static final int TYPE_CALLABLE = 2;

    /** Tracking type flag to note that runnable tracking is enabled. */
    public static final int TYPE_RUNNABLE = 3;
    
    /** Tracking type flag to note that completable tracking is enabled. */
    public static final int TYPE_COMPLETABLE = 4;

    /** Tracking type flag to note that SWT tracking is enabled. */
    public static final int TYPE_SWT = 5;

    /** Tracking type flag to note that AWT event dispatch thread tracking is enabled. */
    public static final int TYPE_EVENT = 6;
    
    /** Tracking type flag to note that queue based executors are enabled. */
    public static final int TYPE_QUEUE = 7;
    
    /** Tracking type flag to note that Vert.X is enabled. */
    public static final int TYPE_VERTX_SCHEDULE = 8;

    /** An interceptor for handling vertx queue dispatch. */
    public static final int TYPE_VERTX_HANDLE = 9;

    /** A number of tracker objects to be notified upon activation or deactivation of certain flags. */
    private final RmiInterceptor monitorTracker;
    private final WebServiceTracer queueTracker;
    private final HttpUrlConnectionTracker executorTracker;
    private final AbstractServletInterceptor taskTracker;
    private final ThreadTracker threadTracker;
    private final TimerTracker timerTracker;
    private final WrapperTracker wrapperTracker;
    
    /** A cache of ids that are currently waiting to be dispatched to. */
    private static final Map<Object, Integer> pendingIds = new com.torrenex.agent.base.util.collections.primitive.MapBuilder().weakKeys().build();

    /** Flags of the enabled tracking types. */
    private static final boolean[] enabledFlags = new boolean[9];

    /** Whether tracking ids have been applied. */
    private boolean configured = false;

    /** Flag passed to beginTrace when wrapping callables, runnables and handlers. */
    private boolean capturing = false;

    /** Flags of the tracking types that have been queried. */
    private static final boolean[] trackedFlags = new boolean[9];

    /** Whether any callbacks were left unwrapped. */
    private boolean unwrapped;

    /** Thread-specific storage for the thread-specific call trace structure. */
    private final ThreadLocal<ThreadState> threadStates;
    
    /**
     * Clears all recorded tracking.
     */
    public static void clearTracking() {
        // Reads the volatile singleton once so both steps act on the same instance; calling this
        // before install leaves it null.
        ExecutorInterceptor interceptor = instance;
        interceptor.unwrapped = false;
        interceptor.wrapperTracker.clear();
    }

    /**
     * Installs this interceptor.
     * 
     * @param monitorTracker tracker for monitor flags
     * @param webServiceTracker tracker for queue objects
     * @param executorTracker tracker for executor objects
     * @param taskTracker tracker for task type objects
     * @param threadTracker tracker for thread flags
     * @param timerTracker tracker for timer flags
     * @return the created instance
     */
    public static ExecutorInterceptor install(RmiInterceptor monitorTracker, WebServiceTracer webServiceTracker,
            HttpUrlConnectionTracker executorTracker, AbstractServletInterceptor taskTracker, ThreadTracker threadTracker,
            TimerTracker timerTracker) {
        // Each install replaces the singleton, so later static calls (clearTracking,
        // applyConfiguration, writeState) act only on the newest interceptor.
        instance = new ExecutorInterceptor(monitorTracker, webServiceTracker, executorTracker, taskTracker, threadTracker,
                timerTracker);
        return instance;
    }

    /**
     * Constructor.
     * 
     * @param monitorTracker tracker for monitor flags
     * @param queueTracker tracker for queue objects
     * @param executorTracker tracker for executor objects
     * @param taskTracker tracker for task type objects
     * @param threadTracker tracker for thread flags
     * @param timerTracker tracker for timer flags
     */
    private ExecutorInterceptor(RmiInterceptor monitorTracker, WebServiceTracer queueTracker,
            HttpUrlConnectionTracker executorTracker, AbstractServletInterceptor taskTracker, ThreadTracker threadTracker,
            TimerTracker timerTracker) {
        // Passes true to the base interceptor before any tracker field is assigned.
        super(true);

        this.monitorTracker = monitorTracker;
        this.queueTracker = queueTracker;
        this.executorTracker = executorTracker;
        this.taskTracker = taskTracker;
        this.threadTracker = threadTracker;
        this.timerTracker = timerTracker;
        // Every thread gets its own ThreadState on first get(), built from that thread's current
        // context, so depth counters and marker stacks are never shared between threads.
        threadStates = new ThreadLocal<ThreadState>() {
            protected ThreadState createState() {
                return new ThreadState();
            }

            @Override
            protected ThreadState initialValue() {
                return createState();
            }
        };
        // The wrapper tracker shares the per-thread states and the static trackedFlags array, so
        // flags it marks are the same ones writeState reports.
        wrapperTracker = new WrapperTracker(threadStates, trackedFlags);
    }
    
    /**
     * Returns the callable, runnable, and handler tracking object.
     * 
     * @return the wrapper tracker
     */
    public WrapperTracker getWrapperTracker() {
        return wrapperTracker;
    }
    
    /**
     * Begins to trace a method.
     * 
     * @param argumentsEvent whether to note arguments
     * @param returnValueEvent whether to note the return value
     * @param caller whether to note the caller
     * @param stackTraceEvent whether to note the stack trace
     * @return the marker id
     */
    static int beginTrace(boolean argumentsEvent, boolean returnValueEvent, boolean caller, boolean stackTraceEvent) {
        // The marker is created against the submitting thread's id, so the returned id ties a
        // later run back to the thread that handed off the task.
        ThreadContext context = ThreadContext.getCurrent();
        return ErrorReporter.createMarker(context.threadId, argumentsEvent, false, returnValueEvent, caller, stackTraceEvent);
    }

    /**
     * Notes whether the given tracking type is enabled.
     * 
     * @param id the tracking type
     * @return whether callbacks are enabled and the type is enabled
     */
    private boolean isTracked(int id) {
        // Unlike markTracked, this only reads the flag and never records that the type was
        // queried.
        return CallAgent.isCallbacksEnabled() && enabledFlags[id];
    }

    /**
     * Marks the given tracking type as queried and notes whether it is enabled.
     * 
     * @param id the tracking type
     * @return whether the type is enabled
     */
    private boolean markTracked(int id) {
        // When callbacks are off, the type is neither recorded as queried nor reported as enabled.
        if (CallAgent.isCallbacksEnabled()) {
            trackedFlags[id] = true;
            return enabledFlags[id];
        }
        return false;
    }

    /**
     * Pops the last dispatch marker and switches the thread context back to it.
     * 
     * @return the current thread state
     */
    private ThreadState leaveScope() {
        // A null popped from the stack means either an empty stack or a push that carried no
        // switch; both leave the context marker untouched.
        ThreadState ts = threadStates.get();
        TrackedMarker last = ts.popMarker();
        if (last != null) {
            ts.context.releaseObject(last.token, null);
        }
        return ts;
    }

    /**
     * Wraps a task unit with another unit that will note timings and pass along context.
     * 
     * @param clazz the class being instrumented
     * @param instance the executor instance which is submitting the list of tasks
     * @param tasks the list of tasks to be submitted
     * @param rawType the type of executed tasks
     * @return the new list of tasks
     */
    public Object wrapCallables(Class clazz, Object instance, @SuppressWarnings("rawtypes") Collection tasks, Class rawType) {
        ThreadState ts = threadStates.get();
        // enter() is evaluated first and always increments depth, so the matching
        // endInvokeAll/endSubmit exit must run even when no wrapping happened. Only the outermost
        // call (depth 0) wraps, which keeps executors that delegate to other executors from
        // wrapping the same tasks twice.
        if (ts.enter() && markTracked(TYPE_CALLABLE) && !isExcluded(ts, instance) && tasks != null && !tasks.isEmpty()) {
            // One marker id is shared by every task in the collection, so all of them link back to
            // the same submitting trace.
            int threadId = beginTrace(true, false, false, true);
            // A zero id means no marker was created; the original collection is then returned
            // unchanged.
            if (threadId != 0) {
                List<Object> newTasks = new ArrayList<Object>(tasks.size());
                for (Object task : tasks) {
                    // Elements that are not Callable are copied into the new list as they are, so
                    // the list keeps the same size and order as the input.
                    if (task instanceof Callable) {
                        newTasks.add(new CallableTracking((Callable<?>)task, threadId, this, TYPE_CALLABLE));
                    } else {
                        newTasks.add(task);
                    }
                }
                return newTasks;
            }
        }
        return tasks;
    }

    /**
     * Checks whether the given executor instance should be excluded.
     * 
     * @param ts the thread state for the current execution
     * @param instance the instance to check
     * @return whether it should be excluded
     */
    private boolean isExcluded(ThreadState ts, Object instance) {
        // Operator precedence groups this as (nested and Vert.X scheduling enabled) or (an
        // executor class whose name starts with "oracle.ucp").
        return ts.level > 0 && enabledFlags[TYPE_VERTX_SCHEDULE] || 
                instance != null && instance.getClass().getName().startsWith("oracle.ucp");
    }

    /**
     * Notes that submit has finished execution and pops it off the execution stack.
     * 
     * @param clazz the class being instrumented
     */
    public void endSubmit(Class clazz) {
        // Balances the enter() made by the wrap call; exit() stops at zero, so an extra call
        // cannot drive depth negative.
        threadStates.get().exit();
    }

    /**
     * Wraps a task unit with another unit that will note timings and pass along context.
     * 
     * @param clazz the class being instrumented
     * @param instance the executor instance which is submitting the task
     * @param task the task to be submitted
     * @param rawType the type of executed task
     * @return the new task
     */
    public Object wrapCallable(Class clazz, Object instance, Object task, Class rawType) {
        ThreadState ts = threadStates.get();
        // A task that is already a CallableTracking is left as it is, so a task passed on by
        // another instrumented executor is not wrapped a second time.
        if (ts.enter() && markTracked(TYPE_CALLABLE) && !isExcluded(ts, instance) && task != null && !(task instanceof CallableTracking)) {
            int threadId = beginTrace(true, capturing, false, true);
            if (threadId != 0) {
                return new CallableTracking((Callable<?>)task, threadId, this, TYPE_CALLABLE);
            } else {
                // Records that a task went out without tracking; writeState reports this and
                // clearTracking resets it.
                unwrapped = true;
            }
        }
        return task;
    }

    /**
     * Note that an invoke-any method has finished execution and pop it off the execution stack.
     * 
     * @param clazz the class being instrumented
     */
    public void endInvokeAll(Class clazz) {
        threadStates.get().exit();
    }
    
    /**
     * Wraps a task unit with another unit that will note timings and pass along context.
     * 
     * @param clazz the class being instrumented
     * @param instance the executor instance which is submitting the task
     * @param task the task to be submitted
     * @param rawType the type of executed task
     * @return the new task
     */
    public Object wrapTask(Class clazz, Object instance, Object task, Class rawType) {
        // Despite the method name, the task is checked against the callable type flag and the
        // executor exclusion rules before it is wrapped as a runnable.
        return wrapRunnable(task, instance, TYPE_CALLABLE, capturing);
    }

    /**
     * Notes that we have exited the execute method.
     * 
     * @param clazz the class being instrumented
     */
    public void endExecute(Class clazz) {
        threadStates.get().exit();
    }

    /**
     * Records a marker id for the given task.
     * 
     * @param clazz the class being instrumented
     * @param task the pending task
     */
    public void recordPendingId(Class clazz, Object task) {
        // The id is keyed by the task object itself, so releasePendingId must be given the same
        // instance; an entry stays in the map until it is released.
        if (markTracked(TYPE_RUNNABLE)) {
            int threadId = beginTrace(true, false, false, true);
            if (threadId != 0) {
                pendingIds.put(task, threadId);
            }
        }
    }

    /**
     * Retrieves the id recorded for the given task and pushes the resulting dispatch marker.
     * 
     * @param clazz the class being instrumented
     * @param task the pending task
     */
    public void releasePendingId(Class clazz, Object task) {
        ThreadState ts = threadStates.get();
        TrackedMarker dispatch = null;
        if (task != null && isTracked(TYPE_RUNNABLE)) {
            // Removing the entry means each recorded id is used at most once; a second release of
            // the same task switches nothing.
            Integer id = pendingIds.remove(task);
            if (id != null) {
                int iid = id;
                // Swaps the context to the recorded marker and keeps the previous token so
                // leaveScope can switch back.
                long prev = ts.context.enterIndexed(iid, MetricId.encode(iid, 0L, 0), 3, false);
                dispatch = new TrackedMarker(prev);
            }
        }
        // A marker is pushed even when it is null, so every release pairs with exactly one
        // leaveThreadScope pop.
        ts.pushMarker(dispatch);
    }
    
    /**
     * Notifies the interceptor that the current thread execution scope has been exited.
     * 
     * @param clazz class being intercepted
     */
    public void leaveThreadScope(Class clazz) {
        leaveScope();
    }
    
    /**
     * Wraps a completable unit with another unit that will note timings and pass along context.
     * 
     * @param clazz the class being instrumented
     * @param instance the executor instance which is submitting the task
     * @param task the task to be submitted
     * @param rawType the type of executed task
     * @return the new task
     */
    public Object wrapCompletable(Class clazz, Object instance, Object task, Class rawType) {
        // Completables are never passed to the executor exclusion check, and the capturing flag is
        // always off for them.
        return wrapRunnable(task, null, TYPE_COMPLETABLE, false);
    }
    
    /**
     * Note that a schedule method has finished execution and pop it off the execution stack.
     * 
     * @param clazz the class being instrumented
     */
    public void endSchedule(Class clazz) {
        threadStates.get().exit();
    }

    /**
     * Saves the current depth while running a task.
     * 
     * @param clazz the class being instrumented
     * @param task the task being run
     */
    public void suspendScope(Class clazz, Object task) {
        // save() pushes the current depth and sets it to zero, so submissions made from inside the
        // task are treated as outermost again.
        if (CallAgent.isCallbacksEnabled()) {
            ThreadState ts = threadStates.get();
            ts.save();
        }
    }

    /**
     * Restores the saved depth after running a task.
     * 
     * @param clazz the class being instrumented
     */
    public void resumeScope(Class clazz) {
        // When there is no saved depth, restore leaves the current depth unchanged.
        if (CallAgent.isCallbacksEnabled()) {
            ThreadState ts = threadStates.get();
            ts.restore();
        }
    }
    
    /**
     * Wraps a handler unit with another unit that will note timings and pass along context.
     * 
     * @param clazz the class being instrumented
     * @param wrapper the wrapper object to use to wrap the instance
     * @param handler the intercepted instance
     * @param task the task to be handled
     * @param rawType the type of executed task
     * @return the new task
     */
    public Object wrapHandler(Class clazz, HandlerWrapper wrapper, Object handler, Object task, Class rawType) {
        // Unlike the other wrap methods, this does not call enter(), so the depth counter is
        // unaffected and no matching end call is needed.
        if (markTracked(TYPE_CALLABLE) && task != null && !(task instanceof InstrumentedObject)) {
            int threadId = beginTrace(true, capturing, false, true);
            if (threadId != 0) {
                // The caller-supplied wrapper builds the tracking object, which lets each handler
                // type get its own wrapper class.
                return wrapper.wrapHandler(task, threadId);
            } else {
                unwrapped = true;
            }
        }
        return task;
    }

    /**
     * Notes the start of the wrapped handler call.
     * 
     * @param clazz the class being instrumented
     * @param task the task that is being run
     */
    public void endTimedObject(Class clazz, Object task) {
        // Assumes the task is an InstrumentedObject; any other object makes this cast throw.
        int type = ((InstrumentedObject)task).__ejt_getType();
        endTimed(type, TYPE_CALLABLE);
    }

    /**
     * Notes that we have exited the handle method.
     * 
     * @param clazz the class being instrumented
     */
    public void endHandle(Class clazz) {
        endRun();
    }

    /**
     * Wraps a runnable unit with another unit that will note timings and pass along context.
     * 
     * @param task the task to wrap
     * @param instance the executor instance which is submitting the task
     * @param id the tracking type to check whether to trace
     * @param capture flag passed to beginTrace
     * @return the new task
     */
    private Object wrapRunnable(Object task, Object instance, int id, boolean capture) {
        ThreadState ts = threadStates.get();
        // For every type except TYPE_CALLABLE, the executor exclusion check is skipped.
        if (ts.enter() && markTracked(id) && task != null && !(task instanceof RunnableTracking)
                && (id != TYPE_CALLABLE || !isExcluded(ts, instance)))
        {
            int threadId = beginTrace(true, capture, false, true);
            if (threadId != 0) {
                return new RunnableTracking((Runnable)task, threadId, this, id);
            } else {
                unwrapped = true;
            }
        }
        return task;
    }


    /**
     * Switches to the marker of the parent trace, pushes the previous marker and saves the current depth.
     * 
     * @param threadId the marker id of the parent trace
     * @param id the tracking type to check
     */
    public void endTimed(int threadId, int id) {
        ThreadState ts = threadStates.get();
        TrackedMarker dispatch = null;
        // A zero id means the task was submitted without a marker; a null is still pushed to keep
        // push and pop in balance.
        if (isTracked(id) && threadId != 0) {
            long prev = ts.context.enterIndexed(threadId, MetricId.encode(threadId, 0L, 0), 3, false);
            dispatch = new TrackedMarker(prev);
        }
        // Pushes the marker and then saves depth, the exact reverse of endRun, which pops and
        // restores; the two calls must stay paired.
        ts.pushMarker(dispatch);
        ts.save();
    }

    /**
     * Notes that we have exited the run method.
     */
    public void endRun() {
        // Switches the marker back before restoring the saved depth, undoing endTimed in reverse
        // order.
        ThreadState ts = leaveScope();
        ts.restore();
    }

    /**
     * Returns the methods to intercept on the given paths.
     * 
     * @return the method set to intercept
     */
    public InterceptionMethod[] getInterceptionMethods() {
        // Each entry maps a standard or framework method to a handler name on this interceptor.
        // The index given to setEnterParameterIndices selects the task argument, for example 1 for
        // the handler in scheduleTimeout and for the Runnable in timerExec.
        int executorModifiers = 24848;
        return new InterceptionMethod[] {
                new InterceptionDefinition("java/util/concurrent/Executor", "execute", "(Ljava/lang/Runnable;)V", executorModifiers)
                        .setTargetMethodName("executorRunnable").setEnterParameterIndices(new int[] { 0 }).useMethodId(0),

                new InterceptionDefinition("java/util/concurrent/ExecutorService", SUBMIT_METHOD,
                        "(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;", executorModifiers)
                        .setTargetMethodName("executorCallable").setEnterParameterIndices(new int[] { 0 }).useMethodId(0),

                new InterceptionDefinition("java/util/concurrent/ExecutorService", SUBMIT_METHOD,
                        "(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/Future;", executorModifiers)
                        .setTargetMethodName("executorRunnable").setEnterParameterIndices(new int[] { 0 }).useMethodId(0),

                new InterceptionDefinition("java/util/concurrent/ExecutorService", SUBMIT_METHOD,
                        "(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;", executorModifiers)
                        .setTargetMethodName("executorRunnable").setEnterParameterIndices(new int[] { 0 }).useMethodId(0),

                new InterceptionDefinition("java/util/concurrent/ExecutorService", INVOKE_ALL_METHOD, "(Ljava/util/Collection;)Ljava/util/List;",
                        executorModifiers).setTargetMethodName("invokeMany").setEnterParameterIndices(new int[] { 0 })
                        .useMethodId(0),

                new InterceptionDefinition("java/util/concurrent/ExecutorService", INVOKE_ALL_METHOD,
                        "(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/util/List;",
                        executorModifiers).setTargetMethodName("invokeMany").setEnterParameterIndices(new int[] { 0 })
                        .useMethodId(0),

                new InterceptionDefinition("java/util/concurrent/ExecutorService", INVOKE_ANY_METHOD, "(Ljava/util/Collection;)Ljava/lang/Object;",
                        executorModifiers).setTargetMethodName("invokeMany").setEnterParameterIndices(new int[] { 0 })
                        .useMethodId(0),

                new InterceptionDefinition("java/util/concurrent/ExecutorService", INVOKE_ANY_METHOD,
                        "(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/lang/Object;",
                        executorModifiers).setTargetMethodName("invokeMany").setEnterParameterIndices(new int[] { 0 })
                        .useMethodId(0),

                new InterceptionDefinition("java/util/concurrent/ScheduledExecutorService", SCHEDULE_METHOD,
                        "(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;",
                        executorModifiers).setTargetMethodName("executorRunnable")
                        .setEnterParameterIndices(new int[] { 0 }).useMethodId(0),

                new InterceptionDefinition("java/util/concurrent/ScheduledExecutorService", SCHEDULE_METHOD,
                        "(Ljava/util/concurrent/Callable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;",
                        executorModifiers).setTargetMethodName("executorCallable")
                        .setEnterParameterIndices(new int[] { 0 }).useMethodId(0),

                new InterceptionDefinition("java/util/concurrent/ScheduledExecutorService", "scheduleAtFixedRate",
                        "(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;",
                        executorModifiers).setTargetMethodName("executorRunnable")
                        .setEnterParameterIndices(new int[] { 0 }).useMethodId(0),

                new InterceptionDefinition("java/util/concurrent/ScheduledExecutorService", "scheduleWithFixedDelay",
                        "(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;",
                        executorModifiers).setTargetMethodName("executorRunnable")
                        .setEnterParameterIndices(new int[] { 0 }).useMethodId(0),

                new InterceptionDefinition("io/vertx/core/impl/TaskQueue", "execute", "(Ljava/lang/Runnable;Ljava/util/concurrent/Executor;)V",
                        24832).setTargetMethodName("executorRunnable")
                        .setEnterParameterIndices(new int[] { 0 }).useMethodId(0),

                new InterceptionDefinition("io/vertx/core/impl/VertxImpl", "scheduleTimeout",
                        "(Lio/vertx/core/impl/ContextImpl;Lio/vertx/core/Handler;JZ)J", 14592)
                        .setTargetMethodName("vertxSchedule").setEnterParameterIndices(new int[] { 1 }).useMethodId(1)
                        .setFilter(ClassDefiner.VERTX),
                        
                new InterceptionDefinition("io/vertx/core/impl/VertxImpl", "scheduleTimeout",
                        "(Lio/vertx/core/impl/ContextInternal;Lio/vertx/core/Handler;JZ)J", 14592)
                        .setTargetMethodName("vertxSchedule").setEnterParameterIndices(new int[] { 1 }).useMethodId(1)
                        .setFilter(ClassDefiner.VERTX),

                new InterceptionDefinition(VERTX_HANDLER_CLASS, "handle", "(Ljava/lang/Object;)V",
                        24832).setTargetMethodName("vertxHandle"),
                        
                new InterceptionDefinition("java/util/concurrent/CompletableFuture$", "run", "()V",
                        1073766400).setTargetMethodName("completableRun"),
                        
                new InterceptionDefinition("java/awt/event/InvocationEvent", "<init>", "(Ljava/lang/Object;ILjava/lang/Runnable;Ljava/lang/Object;Ljava/lang/Runnable;Z)V",
                        70656)
                        .setTargetMethodName("initInvocationEvent"),
                        
                new InterceptionDefinition("java/awt/event/InvocationEvent", "dispatch", "()V", 16384)
                        .setTargetMethodName("dispatchInvocationEvent"),
                        
                new InterceptionDefinition("org/eclipse/swt/widgets/Display", "asyncExec", "(Ljava/lang/Runnable;)V", 16384)
                        .setTargetMethodName("displayExec").setEnterParameterIndices(new int[] { 0 }).useMethodId(0),
                        
                new InterceptionDefinition("org/eclipse/swt/widgets/Display", "syncExec", "(Ljava/lang/Runnable;)V", 16384)
                        .setTargetMethodName("displayExec").setEnterParameterIndices(new int[] { 0 }).useMethodId(0),
                        
                new InterceptionDefinition("org/eclipse/swt/widgets/Display", "timerExec", "(ILjava/lang/Runnable;)V", 16384)
                        .setTargetMethodName("displayExec").setEnterParameterIndices(new int[] { 1 }).useMethodId(1),
        };
    }

    /**
     * Updates the interceptor flags settings.
     * 
     * @param config the flag states
     */
    public static void applyConfiguration(ProbeFeatures config) {
        // Does nothing when no config is given or install has not yet run.
        ExecutorInterceptor interceptor = instance;
        if (config != null && interceptor != null) {
            List<Integer> ids = new ArrayList<Integer>();
            if (config.getArguments()) {
                // TYPE_THREAD and TYPE_TIMER share the value 1, so enabling this single id turns
                // on both of them.
                ids.add(TYPE_THREAD);
            }
            if (config.getReturnValue()) {
                ids.add(TYPE_CALLABLE);
            }
            if (config.getCaller()) {
                ids.add(TYPE_RUNNABLE);
            }
            if (config.getException()) {
                ids.add(TYPE_COMPLETABLE);
            }
            if (config.getStackTrace()) {
                ids.add(TYPE_SWT);
            }
            if (config.getThreads()) {
                ids.add(TYPE_EVENT);
            }
            if (config.getMemory()) {
                ids.add(TYPE_QUEUE);
            }
            if (config.getGc()) {
                ids.add(TYPE_VERTX_SCHEDULE);
            }
            // Keeps the current capture flags and replaces only the set of enabled ids.
            interceptor.applyTracking(ids, true, interceptor.wrapperTracker.captureArguments, interceptor.capturing);
        }
    }

    /**
     * Applies the given tracking ids, keeping the current flags.
     * 
     * @param ids tracking ids to be enabled
     */
    public static void applyIds(List<Integer> ids) {
        ExecutorInterceptor interceptor = instance;
        if (ids != null && interceptor != null) {
            interceptor.applyTracking(ids, true, interceptor.wrapperTracker.captureArguments, interceptor.capturing);
        }
    }

    /**
     * Applies the given tracking ids and flags.
     * 
     * @param ids tracking ids to be enabled
     * @param captureArguments value for the wrapper tracker's capture flag
     * @param capturing flag passed to beginTrace when wrapping tasks
     */
    public static void applyIdsWithFlags(List<Integer> ids, boolean captureArguments, boolean capturing) {
        ExecutorInterceptor interceptor = instance;
        if (ids != null && interceptor != null) {
            interceptor.applyTracking(ids, true, captureArguments, capturing);
        }
    }

    /**
     * Applies a set of ids and flags to this interceptor and its trackers.
     * 
     * @param ids the ids to apply
     * @param setFlags whether to apply only when the interceptor is enabled
     * @param captureArguments value for the wrapper tracker's capture flag
     * @param capturing flag passed to beginTrace when wrapping tasks
     */
    private void applyTracking(List<Integer> ids, boolean setFlags, boolean captureArguments, boolean capturing) {
        // Locks the shared static flag array so flags, tracker notices and capture settings change
        // together.
        synchronized (enabledFlags) {
            // With setFlags false (the disabled path), the flags are cleared even while the
            // interceptor is disabled.
            if (!setFlags || enabled) {
                configured = true;
                // The set is replaced rather than merged, so an id left out of the list is turned
                // off.
                Arrays.fill(enabledFlags, false);
                for (Integer id : ids) {
                    // Ids outside 0 to 8 are dropped without an error, including TYPE_VERTX_HANDLE
                    // (9), which is one past the array length.
                    if (id >= 0 && id < enabledFlags.length) {
                        enabledFlags[id] = true;
                    }
                }
                // Several trackers follow the single TYPE_QUEUE flag, and each one is told which
                // index of trackedFlags belongs to it.
                monitorTracker.tracking(enabledFlags[TYPE_SWT], trackedFlags, TYPE_SWT);
                executorTracker.tracking(enabledFlags[TYPE_QUEUE], trackedFlags, TYPE_QUEUE);
                queueTracker.tracking(enabledFlags[TYPE_QUEUE], trackedFlags, TYPE_QUEUE);
                taskTracker.tracking(enabledFlags[TYPE_QUEUE], trackedFlags, TYPE_QUEUE);
                threadTracker.tracking(enabledFlags[TYPE_EVENT], trackedFlags, TYPE_EVENT);
                timerTracker.tracking(enabledFlags[TYPE_THREAD], trackedFlags, TYPE_THREAD);
                wrapperTracker.tracking(enabledFlags[TYPE_VERTX_SCHEDULE], trackedFlags, TYPE_VERTX_SCHEDULE);
                wrapperTracker.captureArguments = captureArguments;
                this.capturing = capturing;
            }
        }
    }

    /**
     * Applies the given configuration and enabled state to this tracker.
     * 
     * @param config the merged config
     * @param state the current instrumentation state
     * @param defaultOnly whether this is a default-only setting call
     */
    @Override
    public void setConfiguration(BaseConfig config, InstrumentationState state, boolean defaultOnly) {
        super.setConfiguration(config, state, defaultOnly);

        synchronized (enabledFlags) {
            // Stop tracking if the feature is disabled
            if (state == InstrumentationState.DISABLED) {
                // Passes setFlags false so the clearing runs even though the base class may
                // already have marked the interceptor disabled.
                applyTracking(Collections.<Integer> emptyList(), false, false, false);
            } else {
                // Pass along tracking changes
                if (!defaultOnly || !configured) {
                    if (config instanceof TrackingConfig) {
                        TrackingConfig tc = (TrackingConfig)config;
                        // The static call goes through the singleton, which may differ from this
                        // object if install has run more than once.
                        applyIdsWithFlags(tc.getIds(), tc.isKotlinFiltered(), tc.isExecutorFiltered());
                    }
                }
            }
        }
    }

    /**
     * Writes the flag states to the given stream.
     * 
     * @param os the stream to write to
     * @param ids not used
     * @throws IOException if the stream could not be written to
     */
    public static void writeState(DataOutput os, boolean ids) throws IOException {
        // Each flag list is written as (true, index) pairs closed by a single false. For example,
        // flags {1, 3} produce true,1,true,3,false.
        writeFlags(os, enabledFlags);
        writeFlags(os, trackedFlags);
        os.writeBoolean(instance.wrapperTracker.captureArguments);
        boolean wrapOnly = instance.wrapperTracker.wrapOnly;
        os.writeBoolean(wrapOnly);
        os.writeBoolean(instance.capturing);
        os.writeBoolean(instance.unwrapped);
        // The deferred state is written as false whenever wrapOnly is set.
        os.writeBoolean(!wrapOnly && instance.wrapperTracker.deferred);
    }

    /**
     * Writes the given flag states to the specified output.
     * 
     * @param os the stream to write to
     * @param flags the set of flags to encode
     * @throws IOException if the stream could not be written to
     */
    protected static void writeFlags(DataOutput os, boolean[] flags) throws IOException {
        for (int i = 0; i < flags.length; ++i) {
            if (flags[i]) {
                os.writeBoolean(true);
                os.writeInt(i);
            }
        }
        os.writeBoolean(false);
    }

    /**
     * Internal class to help match nested list of markers.
     */
    static class TrackedMarker {
        /** Value id to replace after method execution. */
        final long token;

        /** Callable or runnable marker. */
        final CoroutineInterceptor.TrackedContext marker;

        /**
         * Constructor.
         * 
         * @param token the token to switch to
         */
        private TrackedMarker(long token) {
            this.token = token;
            this.marker = null;
        }

        /**
         * Constructor.
         * 
         * @param token the token to switch to
         * @param marker the invoke event to modify
         */
        TrackedMarker(long token, @NotNull CoroutineInterceptor.TrackedContext marker) {
            this.token = token;
            this.marker = marker;
        }
    }
    
    /**
     * Per-thread state of the interceptor.
     */
    static class ThreadState {
        /** Nesting level checked when excluding executors. */
        public int level;
        
        /** A spare integer. */
        public int spare;

        /** How many nesting levels the current scope represents. */
        int depth;
        
        /** Object that owns the current scope. */
        Object owner;

        /** The thread context captured when this state was created. */
        ThreadContext context = ThreadContext.getCurrent();

        /** Value copied from the thread context when this state was created. */
        long startTime = context.threadId;
        
        /** A stack of dispatch markers to allow rollback support. */
        ArrayList<TrackedMarker> markers = new ArrayList<TrackedMarker>(2);

        /** Whether coroutine segments entered on this thread start their timing. */
        boolean timingEnabled;

        /** The coroutine segment entered last on this thread, null if none. */
        private TrackedMarker segment;

        public TrackedMarker getMarker() {
            return segment;
        }

        public void setMarker(TrackedMarker marker) {
            segment = marker;
        }

        /** The saved depth counters. */
        com.torrenex.agent.base.util.collections.primitive.CounterStack savedDepths = new com.torrenex.agent.base.util.collections.primitive.CounterStack(5);

        /**
         * Adds the given marker to the stack.
         * 
         * @param marker the marker to add
         */
        public void pushMarker(TrackedMarker marker) {
            markers.add(marker);
        }

        /**
         * Returns the previous marker off the stack.
         * 
         * @return the marker off the stack
         */
        public TrackedMarker popMarker() {
            int i = markers.size();
            return i == 0 ? null : markers.remove(i - 1);
        }

        /**
         * Increments the depth counter.
         * 
         * @return whether this was the first entry
         */
        public boolean enter() {
            // Post-increment: returns true only for the outermost entry, yet depth is increased
            // every time.
            return depth ++ == 0;
        }

        /**
         * Decrements the depth counter.
         */
        public void exit() {
            if (depth > 0) {
                depth --;
            }
        }

        /**
         * Saves the current depth and sets it to 0.
         */
        public void save() {
            // Saved depths nest like a stack, so suspend and resume calls have to stay properly
            // paired.
            savedDepths.push(depth);
            depth = 0;
        }

        /**
         * Restores the next depth counter.
         */
        public void restore() {
            if (savedDepths.size() > 0) {
                depth = savedDepths.pop();
            }
        }
    }
}
