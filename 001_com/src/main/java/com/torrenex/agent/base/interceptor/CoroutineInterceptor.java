/*
 * Instruments Kotlin continuation classes, kotlinx dispatcher and delay calls, and Ktor pipeline
 * execution, and attaches a TrackedContext to each continuation object it sees. A context is kept
 * on the continuation itself when it implements ZendeNoCacheHolder, and in contextCache otherwise.
 * getContext reads it back the same way. onInvokeSuspend and recordKtorContinuation create
 * contexts through recordEvent, using the label that recordLabel or recordLabelAt left in the
 * thread's spare field. beginSegment then records a level for the context's id and stores a marker
 * in the thread state, which endSegment releases. Per-thread data lives in the ThreadLocal passed
 * to the constructor, while startTime is a static shared by every instance.
 */
package com.torrenex.agent.base.interceptor;

import com.torrenex.agent.base.CallAgent;
import com.torrenex.agent.base.callee.ZendeNoCacheHolder;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.flags.MetricId;
import com.torrenex.agent.base.interceptor.ExecutorInterceptor.TrackedMarker;
import com.torrenex.agent.base.payload.ClassFilterCache;
import com.torrenex.agent.base.util.ClassDefiner;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.UnsafeAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Holds only the per-instance flags firstResume, pendingResume and untrackedEntry; everything per
 * thread goes through threadState.
 */
public class CoroutineInterceptor extends RecordingInterceptor {

  /**
   * Used as the exit index of every constructor definition that addSubclassMethods adds with a
   * target name.
   */
  private static final int MAX_DEPTH = 100;
  /**
   * Setting the system property zendeno.trackingSuspendedNoLineNumbers to true makes
   * TimedContext.finish always report through an encoded probe id instead of the short slot.
   */
  private static final boolean lineNumbersEnabled =
      !Boolean.getBoolean("zendeno.trackingSuspendedNoLineNumbers");

  /**
   * Dotted class names passed to ClassFilterCache.getFilterResult in onInvokeSuspend; the byte it
   * returns steers which context recordEvent builds.
   */
  private static final String[] KTOR_HANDLER_CLASSES = {
    "io.ktor.server.netty.NettyApplicationCallHandler",
    "io.ktor.server.jetty.JettyKtorHandler",
    "io.ktor.server.servlet.KtorServlet"
  };
  /**
   * While false, recordEvent defers a start whose filter result is 1 by setting pendingResume
   * instead of beginning a trace.
   */
  boolean firstResume = false;
  private static final String BASE_CONTINUATION_CLASS =
      "kotlin/coroutines/jvm/internal/BaseContinuationImpl";
  /**
   * Set by recordEvent when it defers a start; cleared by reset.
   */
  boolean pendingResume;
  /**
   * Set by beginSegment when a continuation reaches it with tracking on but no cached context;
   * cleared by reset.
   */
  boolean untrackedEntry;

  // Fallback cache for continuations that are not ZendeNoCacheHolder instances.
  private static final Map<Object, TrackedContext> contextCache =
      new com.torrenex.agent.base.util.collections.primitive.MapBuilder().weakKeys().build();

  /**
   * Per-thread state holding the label in spare, the depth counter, the current marker,
   * timingEnabled and the trace context used to record and release levels.
   */
  private final ThreadLocal<ExecutorInterceptor.ThreadState> threadState;

  /**
   * possibleTracking needs at least nine elements, because checkTracking writes index 8.
   */
  public CoroutineInterceptor(
      ThreadLocal<ExecutorInterceptor.ThreadState> threadState, boolean[] possibleTracking) {
    super(true);
    this.threadState = threadState;
    this.possibleTracking = possibleTracking;
  }

  /**
   * Long.MIN_VALUE means reset has never run, and TimedContext.finish then does not clamp its
   * start time.
   */
  private static long startTime = Long.MIN_VALUE;

  /**
   * Builds the definitions in a fixed order: the BaseContinuationImpl constructors and
   * invokeSuspend, then dispatcher and delay scheduling (both routed to the dispatch target), then
   * Ktor execute and resumeWith, then the subclass set for each of four continuation base classes.
   */
  @Override
  public InterceptionMethod[] getInterceptionMethods() {
    List<InterceptionMethod> list = new ArrayList<>();
    // Constructor taking a parent Continuation; only argument 0 is handed to initBase on enter.
    list.add(
        new InterceptionDefinition(
                BASE_CONTINUATION_CLASS,
                "<init>",
                "(Lkotlin/coroutines/Continuation;)V",
                1062912)
            .setTargetMethodName("initBase")
            .setEnterParameterIndices(new int[]{0}));
    // Second definition for BaseContinuationImpl constructors, with no descriptor and no target
    // name.
    list.add(
        new InterceptionDefinition(
            BASE_CONTINUATION_CLASS,
                "<init>",
                null,
                2104320));

    list.add(
        new InterceptionDefinition(
                BASE_CONTINUATION_CLASS,
                "invokeSuspend",
                "(Ljava/lang/Object;)Ljava/lang/Object;",
                67133458)
            .setTargetMethodName("invokeSuspend"));
    list.add(
        new InterceptionDefinition(
                "kotlinx/coroutines/CoroutineDispatcher",
                "dispatch",
                "(Lkotlin/coroutines/CoroutineContext;Ljava/lang/Runnable;)V",
                24848)
            .setTargetMethodName("dispatch"));
    list.add(
        new InterceptionDefinition(
                "kotlinx/coroutines/Delay",
                "scheduleResumeAfterDelay",
                "(JLjava/util/concurrent/TimeUnit;Lkotlinx/coroutines/CancellableContinuation;)V",
                24848)
            .setTargetMethodName("dispatch"));

    // Uses a dotted class name and the ClassDefiner.COROUTINES filter; only the Continuation
    // argument at index 1 is passed on enter.
    list.add(
        new InterceptionDefinition(
                "io.ktor.util.pipeline.SuspendFunctionGun",
                "execute",
                "(Ljava/lang/Object;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
                4208640)
            .setTargetMethodName("ktorExecute").setEnterParameterIndices(new int[] {1}).setFilter(ClassDefiner.COROUTINES));
    list.add(
        new InterceptionDefinition(
            "io.ktor.util.pipeline.SuspendFunctionGun$continuation$1",
            "resumeWith",
            "(Ljava/lang/Object;)V",
            24578)
        .setTargetMethodName("ktorResume"));
    addSubclassMethods(
        "kotlin/coroutines/jvm/internal/ContinuationImpl",
        list);
    addSubclassMethods("kotlin/coroutines/jvm/internal/SuspendLambda", list);
    addSubclassMethods(
        "kotlin/coroutines/jvm/internal/RestrictedContinuationImpl", list);
    addSubclassMethods("kotlin/coroutines/jvm/internal/RestrictedSuspendLambda", list);
    return list.toArray(new InterceptionMethod[0]);
  }

  /**
   * Adds nine definitions for className. Two constructor hooks use descriptor strings with a
   * Continuation parameter at the start or at the end, two are generic constructor hooks, and five
   * cover getLabel, setLabel, <init>, create and invoke with one shared flags value.
   */
  public void addSubclassMethods(String className, List<InterceptionMethod> list) {
    list.add(
        new InterceptionDefinition(
                className,
                "<init>",
                "(Lkotlin/coroutines/Continuation;",
                583022592)
            .setTargetMethodName("initSubParam")
            .setExitIndex(MAX_DEPTH)
            .setEnterParameterIndices(new int[]{0}));
    // The trailing-Continuation form passes parameter index -1 instead of 0.
    list.add(
        new InterceptionDefinition(
                className,
                "<init>",
                "Lkotlin/coroutines/Continuation;)V",
                566245376)
            .setTargetMethodName("initSubParam")
            .setExitIndex(MAX_DEPTH)
            .setEnterParameterIndices(new int[] {-1}));
    list.add(
        new InterceptionDefinition(
                className,
                "<init>",
                null,
                549468160)
            .setTargetMethodName("initSub")
            .setExitIndex(MAX_DEPTH));
    list.add(
        new InterceptionDefinition(
                className,
                "<init>",
                null,
                2104320));
    int flags = 547372032;
    list.add(new InterceptionDefinition(className, "getLabel", null, flags));
    list.add(new InterceptionDefinition(className, "setLabel", null, flags));
    list.add(new InterceptionDefinition(className, "<init>", null, flags));
    list.add(new InterceptionDefinition(className, "create", null, flags));
    list.add(new InterceptionDefinition(className, "invoke", null, flags));
  }

  /**
   * Gives every TimedContext.finish a new lower bound for its start time and clears both flags;
   * contexts already cached are left untouched.
   */
  public void reset() {
    startTime = System.nanoTime();
    pendingResume = false;
    untrackedEntry = false;
  }

  /**
   * Requires both the global callback switch and this interceptor's inherited tracking flag.
   */
  private boolean isTracking() {
    return CallAgent.isCallbacksEnabled() && tracking;
  }

  /**
   * Same test as isTracking, but whenever callbacks are enabled it also sets possibleTracking[8],
   * even if tracking itself is off.
   */
  private boolean checkTracking() {
    if (CallAgent.isCallbacksEnabled()) {
      possibleTracking[8] = true;
      return tracking;
    }
    return false;
  }

  /**
   * Stores params as the thread's label only when prev is non-null; onInvokeSuspend later reads it
   * as the method id.
   */
  public void recordLabel(Class<?> continuationClass, Object retValue, Object prev, int params) {
    if (!isTracking()) {
      return;
    }
    if (prev != null) {
      threadState.get().spare = params;
    }
  }

  /**
   * Unlike recordLabel, stores the label whenever tracking is on, whatever marker holds.
   */
  public void recordLabelAt(
      Class<?> continuationClass,
      Object marker,
      int params) {
    if (isTracking()) {
      threadState.get().spare = params;
    }
  }

  /**
   * Finds the context of continuation, reads the continuation field of previous by raw offset, and
   * records that inner object with filter result 2 under the found context, so recordEvent builds
   * a WrappingContext for it. It returns early if either object is null, tracking is off or no
   * context exists.
   */
  public void recordKtorContinuation(Class<?> ktorClass, ContinuationOffsetHolder holder, Object previous, Object continuation, int params) {
    if (previous == null || continuation == null || !isTracking()) {
      return;
    }
    TrackedContext context = getContext(continuation);
    if (context == null) {
      return;
    }
    // The offset is resolved once per holder and cached; unsetOffset means no attempt has been
    // made yet.
    int fieldOffset = holder.getKtorFunctionGunContinuationOffset();
    if (fieldOffset == ContinuationOffsetHolder.unsetOffset) {
      try {
        long offset = UnsafeAccess.objectFieldOffset(ktorClass.getDeclaredField("continuation"));
        // An offset outside the open int range, or any failure to find the field, is stored as
        // maxOffset, which turns the read off for this holder for good.
        if (offset > Integer.MIN_VALUE && offset < Integer.MAX_VALUE) {
          fieldOffset = (int)offset;
        } else {
          fieldOffset = ContinuationOffsetHolder.maxOffset;
        }
      } catch (Throwable t) {
        fieldOffset = ContinuationOffsetHolder.maxOffset;
      }
      holder.setKtorFunctionGunContinuationOffset(fieldOffset);
    }
    if (fieldOffset != ContinuationOffsetHolder.maxOffset) {
      Object realContinuation = UnsafeAccess.getObject(previous, fieldOffset);
      recordEvent((byte) 2, params, realContinuation, context, true);
    }
  }

  /**
   * Per-class cache for the Ktor continuation field offset; unsetOffset means not resolved yet,
   * and maxOffset means the field cannot be read.
   */
  public interface ContinuationOffsetHolder {
    int getKtorFunctionGunContinuationOffset();

    void setKtorFunctionGunContinuationOffset(int offset);

    int unsetOffset = Integer.MIN_VALUE;
    int maxOffset = Integer.MAX_VALUE;
  }

  /**
   * Called with the object invokeSuspend returned and the continuation that ran it. If prev
   * already has a context, the result is recorded under it; otherwise a new root context may be
   * started. Nothing happens when either argument is null or checkTracking fails.
   */
  public void onInvokeSuspend(Class<?> continuationClass, Object retValue, Object prev) {
    if (retValue == null || prev == null || !checkTracking()) {
      return;
    }

    TrackedContext trackedContext = getContext(prev);
    boolean isStart = true;
    if (trackedContext == null) {
      // A prev that is itself an instance of the intercepted class but has no context is ignored.
      if (continuationClass.isInstance(prev)) {
        return;
      }
      Class<?> superclass = retValue.getClass().getSuperclass();
      if (superclass != null) {
        String superclassName = superclass.getName();
        isStart =
            superclassName != "kotlin.coroutines.jvm.internal.RestrictedContinuationImpl"
                && superclassName != "kotlin.coroutines.jvm.internal.RestrictedSuspendLambda";
      }
    }

    // The same thread label serves as filter key and method id; for example, a label of 5 is
    // passed to getFilterResult and recorded as methodId 5.
    int label = threadState.get().spare;
    recordEvent(
        ClassFilterCache.getFilterResult(retValue.getClass(), label, KTOR_HANDLER_CLASSES),
        label,
        retValue,
        trackedContext,
        isStart);
  }

  /**
   * true gives 7 and false gives 9; WrappingContext uses 8 and 10 for the same flag.
   */
  private static int typeCode(boolean isCallback) {
    return isCallback ? 7 : 9;
  }

  /**
   * Without a parent and as a start, it caches a TimedContext on a new trace id. Without a parent
   * and not a start, it caches an UntimedContext, or a DetachedContext when result is 1. With a
   * parent, it caches a WrappingContext around it. In every context, isExcluded(result) becomes
   * useLines, and methodId becomes lineNumber.
   */
  private void recordEvent(
      byte result, int methodId, Object context, TrackedContext trackedContext, boolean isStart) {
    if (trackedContext == null) {
      if (isStart) {
        // Example: result 1 while firstResume is false only sets pendingResume, so no context is
        // cached and the continuation stays untracked.
        if (!firstResume && result == 1) {
          pendingResume = true;
          return;
        }
        int id =
            ExecutorInterceptor.beginTrace(
                true, true, false, false);
        // A trace id of 0 from beginTrace means no trace, so nothing is cached; otherwise the
        // trace id becomes the context's slot.
        if (id != 0) {
          cacheContext(context, new TimedContext(id, methodId,
                  ClassFilterCache.isExcluded(result)));
        }
      } else {
        if (result != 1) {
          cacheContext(
              context,
              new UntimedContext(
                  methodId,
                  ClassFilterCache.isExcluded(result)));
        } else {
          cacheContext(context, new DetachedContext(methodId));
        }
      }
    } else {
      // The third argument is true only for filter result 3.
      int id =
          ExecutorInterceptor.beginTrace(
              true, true, result == 3,
              false);
      if (id != 0) {
        cacheContext(
            context,
            new WrappingContext(
                id,
                methodId,
                ClassFilterCache.isExcluded(result),
                trackedContext));
      }
    }
  }

  /**
   * Overwrites any earlier context for the same holder.
   */
  private static void cacheContext(Object cacheHolder, TrackedContext context) {
    if (cacheHolder instanceof ZendeNoCacheHolder) {
      ((ZendeNoCacheHolder) cacheHolder).__ejt_transient_cache(context);
    } else {
      contextCache.put(cacheHolder, context);
    }
  }

  /**
   * Each resume opens a segment here and closes it through onExit or onResume.
   */
  public void onStart(Class<?> continuationClass, Object finalizerContext) {
    beginSegment(continuationClass, finalizerContext);
  }

  /**
   * Ends without touching timing.
   */
  public void onExit(Class<?> continuationClass) {
    endSegment(false, null);
  }

  /**
   * Ends and lets retValue decide the timing flag.
   */
  public void onResume(Object retValue, Class<?> runnableClass) {
    endSegment(true, retValue);
  }

  /**
   * Releases the level that beginSegment opened when the marker carries a non-zero token, then, if
   * setTiming is set, passes a flag derived from arg's class to the marker's context. The marker
   * is not cleared here; the next beginSegment replaces it.
   */
  public void endSegment(boolean setTiming, Object arg) {
    ExecutorInterceptor.ThreadState threadState = this.threadState.get();
    TrackedMarker trackedMarker = threadState.getMarker();
    if (trackedMarker != null) {
      long traceId = trackedMarker.token;
      if (traceId != 0) {
        threadState.context.releaseObject(traceId, null);
      }
      if (setTiming) {
        TrackedContext trackedContext = trackedMarker.marker;
        if (trackedContext != null) {
          trackedContext.setTiming(arg != null && arg.getClass().getName() == "kotlin.coroutines.intrinsics.CoroutineSingletons");
        }
      }
    }
  }

  /**
   * Always replaces the thread's marker. The new marker is null when tracking is off, the
   * continuation is null, it has no context or its context is detached, and in those cases no
   * level is recorded.
   */
  public void beginSegment(Class<?> continuationClass, Object continuation) {
    ExecutorInterceptor.ThreadState threadState = this.threadState.get();
    TrackedMarker marker = null;
    if (isTracking() && continuation != null) {
      TrackedContext trackedContext = getContext(continuation);
      if (trackedContext != null) {
        // detached contexts produce no segment
        if (!trackedContext.isDetached()) {
          // Timing restarts from the thread's timingEnabled flag on every segment.
          trackedContext.setTiming(threadState.timingEnabled);
          long traceId = trackedContext.getId();
          int typeCode = trackedContext.kind();

          // claim() is true only for the first segment of a context, so recordLevel can tell a
          // first entry from a resume.
          threadState.context.recordLevel(traceId, typeCode, trackedContext.claim(), true);
          marker = new TrackedMarker(traceId, trackedContext);
        }
      } else {
        untrackedEntry = true;
      }
    }
    threadState.setMarker(marker);
  }

  /**
   * Returns null when nothing was cached; the cast relies on cacheContext storing only
   * TrackedContext values.
   */
  private static TrackedContext getContext(Object continuation) {
    return continuation instanceof ZendeNoCacheHolder
        ? (TrackedContext) ((ZendeNoCacheHolder) continuation).__ejt_transient_cache()
        : CoroutineInterceptor.contextCache.get(continuation);
  }

  public void incrementDepth(
      Class<?> continuationClass, Object continuation) {
    threadState.get().depth++;
  }

  /**
   * Depth never drops below zero; a decrement without a matching increment is ignored.
   */
  public void decrementDepth(Class<?> continuationClass) {
    ExecutorInterceptor.ThreadState threadState = this.threadState.get();
    if (threadState.depth > 0) {
      threadState.depth--;
    }
  }

  /** Holds one coroutine's trace context. */
  abstract static class TrackedContext {
    /**
     * Holds the trace id for TimedContext and WrappingContext, and 0 for UntimedContext and
     * DetachedContext.
     */
    final int slot;
    /**
     * Holds the method id, that is the label, passed by recordEvent.
     */
    private final int lineNumber;
    /**
     * Taken from ClassFilterCache.isExcluded; chooses the kind code and whether lineNumber goes
     * into the probe id.
     */
    protected final boolean useLines;
    /**
     * 0 means not computed yet.
     */
    private long cachedId;
    private boolean claimed;

    public TrackedContext(
        int slot, int lineNumber, boolean useLines) {
      this.slot = slot;
      this.lineNumber = lineNumber;
      this.useLines = useLines;
    }

    public abstract void setTiming(boolean b);

    public abstract void finish(long traceId);

    /**
     * Computed lazily and cached. With useLines false, lineNumber is encoded as 0, so contexts
     * differing only in label share an id; an id of 0 is recomputed on the next call.
     */
    public long getId() {
      long id = cachedId;
      if (id == 0) {
        int lineNumber = useLines ? this.lineNumber : 0;
        String nameSuffix = MetricId.encode(slot, lineNumber, 0);
          id = ErrorReporter.idForProbe(slot, nameSuffix, 7);
        cachedId = id;
      }
      return id;
    }

    /**
     * Returns true on the first call only and false afterwards.
     */
    public boolean claim() {
      boolean claimed = !this.claimed;
      this.claimed = true;
      return claimed;
    }

    public abstract int kind();

    public boolean isDetached() {
      return false;
    }
  }

  /** {@link TrackedContext} that records no timing. */
  private static final class UntimedContext extends TrackedContext {

    public UntimedContext(int lineNumber, boolean useLines) {
      super(0, lineNumber, useLines);
    }

    @Override
    public int kind() {
      return typeCode(useLines);
    }

    @Override
    public void finish(long traceId) {}

    @Override
    public void setTiming(boolean b) {}
  }

  /** {@link TrackedContext} that records the time between setTiming(true) and finish. */
  private static final class TimedContext extends TrackedContext {

    /**
     * 0 means no interval is running, and finish then records nothing.
     */
    private long startNanos;
    /**
     * Probe id computed lazily for slots too large for the short path or when line numbers are
     * off.
     */
    private long cachedSlot = 0;

    public TimedContext(
        int slot, int lineNumber, boolean useLines) {
      super(slot, lineNumber, useLines);
    }

    @Override
    public int kind() {
      return typeCode(useLines);
    }

    /**
     * Reports microseconds since setTiming(true). For example, a start at 1,000,000 ns and a
     * finish at 3,500,000 ns report 2500.
     */
    @Override
    public void finish(long traceId) {
      long start = startNanos;
      if (start == 0) {
        return;
      }
      long agentStart = startTime;
      // Comparing by subtraction stays correct across nanoTime wraparound; a start earlier than
      // the last reset is raised to it.
      if (agentStart != Long.MIN_VALUE && start - agentStart < 0) {
        start = agentStart;
      }
      long duration = (System.nanoTime() - start) / 1000;
      // The slot is sent directly as a short only when it is below Short.MAX_VALUE and line
      // numbers are enabled.
      if (slot < Short.MAX_VALUE && lineNumbersEnabled) {
        ErrorReporter.recordEvent(0, (short) slot, duration, traceId);
      } else {
        long probeId = cachedSlot;
        if (probeId == 0) {
          int cs = this.slot;
          String suffix = MetricId.encode(cs, 0, 0);
          probeId = ErrorReporter.localIdFor(suffix);
          cachedSlot = probeId;
        }
        ErrorReporter.recordEvent(probeId, (short) 0, duration, traceId);
      }
      // Cleared so that a second finish without a new setTiming(true) records nothing.
      startNanos = 0;
    }

    @Override
    public void setTiming(boolean b) {
      if (b) {
        startNanos = System.nanoTime();
      } else {
        startNanos = 0;
      }
    }
  }

  /** Placeholder context whose segments are skipped. */
  private static final class DetachedContext extends TrackedContext {

    public DetachedContext(int lineNumber) {
      super(0, lineNumber, false);
    }

    @Override
    public int kind() {
      // Reports code 7 although it is never segmented, since beginSegment skips detached contexts.
      return typeCode(true);
    }

    @Override
    public void finish(long traceId) {}

    @Override
    public void setTiming(boolean b) {}

    @Override
    public boolean isDetached() {
      return true;
    }
  }

  /** Context that delegates timing to the innermost wrapped context. */
  private static final class WrappingContext extends TrackedContext {

    @Override
    public int kind() {
      // Its own codes, 8 or 10, differ from the 7 or 9 of the contexts it wraps.
      return useLines
          ? 8
          : 10;
    }

    @NotNull private final TrackedContext inner;

    public WrappingContext(
        int slot,
        int lineNumber,
        boolean useLines,
        @NotNull TrackedContext inner) {
      super(slot, lineNumber, useLines);
      // Unwraps one level; because every WrappingContext is built this way, inner is never itself
      // a WrappingContext, so delegation is always one hop.
      this.inner = inner instanceof WrappingContext ? ((WrappingContext) inner).inner : inner;
    }

    @Override
    public void setTiming(boolean b) {
      inner.setTiming(b);
    }

    @Override
    public void finish(long traceId) {
      inner.finish(traceId);
    }
  }
}
