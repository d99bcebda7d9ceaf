package com.torrenex.agent.base.interceptor;

import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.util.InterceptionDefinition;

/**
 * Follows started threads and scheduled timer tasks (ExecutorInterceptor.TYPE_THREAD): Thread.start
 * and Timer.sched mark the thread or task, its run switches to that marker.
 */
public class TimerTracker extends ThreadTracker {
    private static final int FLAGS = 24848;

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[] {
                new InterceptionDefinition("java/lang/Thread", "start", "()V", FLAGS).setTargetMethodName("start"),
                new InterceptionDefinition("java/lang/Thread", "run", "()V", FLAGS).setTargetMethodName("runThread"),
                new InterceptionDefinition("java/util/Timer", "sched", "(Ljava/util/TimerTask;JJ)V", FLAGS)
                        .setTargetMethodName("post").setEnterParameterIndices(new int[] {0}),
                new InterceptionDefinition("java/util/TimerTask", "run", "()V", FLAGS).setTargetMethodName("runThread")
        };
    }

    /** The started thread itself is the posted object. */
    public void startEnter(Class cls, Object thread) {
        postEnter(cls, thread, thread);
    }

    /** The running thread or timer task is the object looked up. */
    public void runThreadEnter(Class cls, Object instance) {
        runEnter(cls, instance, instance);
    }

    public void runThreadExit(Class cls) {
        runExit(cls);
    }

    public void runThreadException(Throwable thrown, Class cls) {
        runExit(cls);
    }
}
