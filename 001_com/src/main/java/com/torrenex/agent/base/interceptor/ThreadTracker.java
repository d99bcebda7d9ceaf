package com.torrenex.agent.base.interceptor;

import com.torrenex.agent.base.CallAgent;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.flags.BaseInterceptor;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.flags.MetricId;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Tracks work that one thread hands to another through a queue: the posting thread gets a marker
 * for the posted object, and the thread that later runs it switches to that marker for the
 * duration of the run. This one follows AWT events from EventQueue.postEvent to dispatchEvent
 * (ExecutorInterceptor.TYPE_EVENT); TimerTracker follows threads and timer tasks the same way.
 */
public class ThreadTracker extends BaseInterceptor {
    private static final String EVENT_QUEUE = "java/awt/EventQueue";
    private static final int FLAGS = 24848;

    /** Markers of posted objects that have not run yet; weak, so dropped objects are not kept. */
    private final Map<Object, Integer> pending = new com.torrenex.agent.base.util.collections.primitive.MapBuilder().weakKeys().build();

    /** Per thread, the marker to restore after each run; null for runs that switched nothing. */
    private final ThreadLocal<List<Long>> previous = new ThreadLocal<List<Long>>() {
        @Override
        protected List<Long> initialValue() {
            return new ArrayList<Long>(2);
        }
    };

    public ThreadTracker() {
        super(true);
    }

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[] {
                new InterceptionDefinition(EVENT_QUEUE, "postEvent", "(Ljava/awt/AWTEvent;)V", FLAGS)
                        .setTargetMethodName("post").setEnterParameterIndices(new int[] {0}),
                new InterceptionDefinition(EVENT_QUEUE, "dispatchEvent", "(Ljava/awt/AWTEvent;)V", FLAGS)
                        .setTargetMethodName("run").setEnterParameterIndices(new int[] {0})
        };
    }

    /**
     * Creates a marker for task in the posting thread while tracking is on.
     */
    public void postEnter(Class cls, Object instance, Object task) {
        if (task != null && CallAgent.isCallbacksEnabled() && isRemoteTrackingUpdatePossible()) {
            int markerId = ErrorReporter.createMarker(ThreadContext.getCurrent().threadId, true, false, false, false, true);
            if (markerId != 0) {
                pending.put(task, markerId);
            }
        }
    }

    /**
     * Switches to the marker of task if it was posted while tracking; runExit or runException
     * switches back.
     */
    public void runEnter(Class cls, Object instance, Object task) {
        Integer markerId = task == null ? null : pending.remove(task);
        Long restore = null;
        if (markerId != null && isRemoteTracking()) {
            restore = ThreadContext.getCurrent().enterIndexed(markerId, MetricId.encode(markerId, 0L, 0), 3, false);
        }
        previous.get().add(restore);
    }

    public void runExit(Class cls) {
        List<Long> stack = previous.get();
        if (!stack.isEmpty()) {
            Long restore = stack.remove(stack.size() - 1);
            if (restore != null) {
                ThreadContext.getCurrent().releaseObject(restore, null);
            }
        }
    }

    public void runException(Throwable thrown, Class cls) {
        runExit(cls);
    }
}
