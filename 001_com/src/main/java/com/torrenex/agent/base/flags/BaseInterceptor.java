package com.torrenex.agent.base.flags;

import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.interception.InterceptionContext;
import com.torrenex.agent.base.interception.Interceptor;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.interception.Span;
import com.torrenex.agent.base.interceptor.InterceptorRecorder;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the built-in interceptors: enabled flag, remote/local tracking switches and the
 * per-thread state its subclasses keep in a ThreadLocal.
 */
public abstract class BaseInterceptor extends MetricHandle implements Interceptor {

    public static final Object[] OBJECTS_NO_PARAMETERS = new Object[0];
    public static final Class[] CLASSES_NO_PARAMETERS = new Class[0];

    /**
     * Per-thread state of an interceptor: the thread's agent context, the span it opened last and
     * reflective accessors of type A, one per class of the objects it reads.
     */
    public static class ThreadState<A> {
        public final BaseInterceptor interceptor;
        public final ThreadContext threadContext = ThreadContext.getCurrent();
        public Span lastSpan;
        private Map<Class, A> accessors;

        public ThreadState(BaseInterceptor interceptor) {
            this.interceptor = interceptor;
        }

        /**
         * A span may start only while none of this thread's is open.
         */
        public boolean canStart() {
            return lastSpan == null;
        }

        protected A newAccessor() {
            return null;
        }

        /**
         * The accessor for the object's class; refresh replaces a cached one with a new one.
         */
        public A accessorFor(Object target, boolean refresh) {
            if (accessors == null) {
                accessors = new HashMap<Class, A>();
            }
            Class type = target == null ? Object.class : target.getClass();
            A accessor = refresh ? null : accessors.get(type);
            if (accessor == null) {
                accessor = newAccessor();
                accessors.put(type, accessor);
            }
            return accessor;
        }
    }

    protected boolean enabled;
    protected boolean tracking;
    protected boolean[] possibleTracking;
    private int trackingIndex;

    protected BaseInterceptor(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Switches remote tracking; possible[index] says whether tracking ids may be updated.
     */
    public BaseInterceptor tracking(boolean enabled, boolean[] possible, int index) {
        this.tracking = enabled;
        this.possibleTracking = possible;
        this.trackingIndex = index;
        return this;
    }

    public boolean isRemoteTracking() {
        return tracking;
    }

    public boolean isRemoteTrackingUpdatePossible() {
        return tracking && possibleTracking != null && possibleTracking[trackingIndex];
    }

    public boolean isLocalTracking() {
        return tracking && !isRemoteTrackingUpdatePossible();
    }

    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[0];
    }

    /**
     * The generated callee classes call the interceptor's own hook methods; the generic entry
     * points do nothing.
     */
    public void interceptionEnter(InterceptionContext context, Object self, Class selfClass, String className,
            String methodName, String methodDescriptor, Object[] args) throws Throwable {
    }

    public void interceptionExit(InterceptionContext context, Class selfClass, String className, String methodName,
            String methodDescriptor, Object result) throws Throwable {
    }

    public void interceptionExceptionExit(InterceptionContext context, Class selfClass, String className,
            String methodName, String methodDescriptor, Throwable error) throws Throwable {
    }

    /**
     * The recorder of the probe's context, which reports to the current thread.
     */
    protected InterceptorRecorder getInterceptorRecorder() {
        return (InterceptorRecorder) contextImpl.getRecorder();
    }

    /**
     * Called by the generated callee when an intercepted method throws.
     */
    public void onThrow(Throwable throwable, Class caller) {
    }

    public void handleThrowable(Throwable t) {
        if (isDebugUserScripts()) {
            t.printStackTrace();
        }
    }

    /**
     * The methods of first followed by those of second.
     */
    protected static InterceptionMethod[] combine(InterceptionMethod[] first, InterceptionMethod[] second) {
        InterceptionMethod[] result = new InterceptionMethod[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
