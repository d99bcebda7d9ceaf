package com.torrenex.agent.base.probe;

import com.torrenex.agent.base.AgentBootstrap;
import com.torrenex.agent.base.ScriptSplitHooks;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.flags.BaseConfig;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.probes.Payload;
import com.torrenex.agent.base.config.reflect.AbstractProbe;
import com.torrenex.agent.base.config.reflect.ProbeRegistry;
import com.torrenex.agent.base.interceptor.ControllerInterceptor;
import com.torrenex.agent.base.interceptor.RecordingInterceptor;
import com.torrenex.agent.base.support.InstrumentationState;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.collections.primitive.Counter;
import com.torrenex.agent.base.util.collections.primitive.DefaultTimer;
import com.torrenex.agent.base.util.collections.primitive.NameList;

/**
 * Routes calls on the embedded Split, Payload and ThreadState API classes to the handler methods
 * below. Entry state is kept per thread in CallState, so an enter and its exit must run on the
 * same thread.
 */
public class EmbeddedProbe extends RecordingInterceptor {
  /** Internal name of the Split class. */
  private static final String SPLIT_CLASS = "com/torrenex/agent/base/api/probe/embedded/Split";
  /** Internal name of the Payload class. */
  private static final String PAYLOAD_CLASS = "com/torrenex/agent/base/api/probe/embedded/Payload";
  /** Internal name of the ThreadState class. */
  private static final String THREAD_STATE_CLASS = "com/torrenex/agent/base/api/probe/embedded/ThreadState";
  /** Marker for entries that are tracked without a split id. */
  private static final long NO_TIMESTAMP = -1;
  /** Per-thread call state. */
  private static ThreadLocal<CallState> contexts = new ThreadLocal<CallState>() {
    protected CallState create() { return new CallState();
    }
    @Override protected CallState initialValue() { return create(); }
  };

  /**
   * Shared by all instances. Only a SplitConfiguration changes it; other configurations keep the
   * last value.
   */
  private static boolean splitting = true;

  public EmbeddedProbe() { super(true); }

  @Override
  public void setConfiguration(BaseConfig c, InstrumentationState flags, boolean attached) {
    super.setConfiguration(c, flags, attached);
    if (c instanceof SplitConfiguration)
      splitting = ((SplitConfiguration)c).isSplitting();
  }

  /**
   * Handles Split.enter.
   * 
   * @param owner the intercepted API class.
   * @param probeClass the probe class passed to Split.enter.
   * @param tag  the split name, may be null.
   */
  public void enterSplit(Class owner, Object ignored, Class probeClass, String tag) {
    // endProbe runs in the finally block so the matching exitSplit always finds a value for this
    // call, even when the probe lookup throws. A timer of 0 means nothing is pushed, and the exit
    // then pops nothing.
    CallState ctx = contexts.get();
    long timer = 0;
    int startTime = 0;
    AbstractProbe probe = null;
    try {
      // A null tag records nothing.
      if (tag != null) {
        probe = ctx.findProbe(owner, probeClass, true);
        if (probe != null) {
          // With splitting on, the entry gets an id derived from the tag plus the probe's
          // registration id. Otherwise an active probe is tracked with NO_TIMESTAMP, and an
          // inactive one leaves the timer at 0.
          if (ScriptSplitHooks.enabled && splitting) {
            probe.setProbeClass(probeClass, false);
            startTime = probe.startTime;
            timer = ErrorReporter.idForName(tag);
          }
          else if (probe.isActive()) {
            probe.setProbeClass(probeClass, false);
            timer = NO_TIMESTAMP;
          }
        }
      }
    }
    finally {
      ctx.endProbe(tag, timer, startTime, probe);
    }
  }

  /**
   * Handles Split.exit.
   * 
   * @param owner the intercepted API class.
   */
  public void exitSplit(Class owner, Object ignored) {
    CallState ctx = contexts.get();
    // Pops the entry opened by the matching enterSplit, if one was pushed.
    ctx.flushPending();
  }

  /**
   * Handles Payload.enter with a probe class only.
   * 
   * @param owner the intercepted API class.
   * @param probeClass the probe class passed to Payload.enter.
   */
  public void enterPayload(Class owner, Object ignored, Class probeClass) {
    enterPayloadProbe(owner, probeClass, null, null);
  }

  /**
   * Handles Payload.enter with a control object and an event type.
   * 
   * @param owner the intercepted API class.
   * @param probeClass the probe class passed to Payload.enter.
   * @param value the control object, may be null.
   * @param kind the event type, may be null.
   */
  public void enterPayloadAll(Class owner, Object ignored, Class probeClass, Object value, Enum kind) {
    enterPayloadProbe(owner, probeClass, value, kind);
  }

  /**
   * Inactive probes are treated like unknown ones, so beginPayload pushes nothing and the exit
   * pops nothing.
   */
  private void enterPayloadProbe(Class owner, Class probeClass, Object value, Enum kind) {
    CallState ctx = contexts.get();
    AbstractProbe probe = null;
    try {
      probe = ctx.findProbe(owner, probeClass, false);
      if (probe != null) {
        if (probe.isActive())
          probe.setProbeClass(probeClass, false);
        else
          probe = null;
      }
    }
    finally {
      // Runs even if the lookup throws, so the exit sees a timer value for this call.
      ctx.beginPayload(probe, value, kind);
    }
  }

  /**
   * Handles Payload.exit.
   * 
   * @param owner the intercepted API class.
   * @param name  the payload name, may be null.
   */
  public void exitPayload(Class owner, Object ignored, String name) {
    // The interceptor's own context supplies the snapshot for the completed state.
    contexts.get().endPayload(name, contextImpl);
  }

  /**
   * Handles Split.register.
   * 
   * @param owner the intercepted API class.
   * @param probeClass the probe class that is being registered.
   */
  public void registerSplit(Class owner, Object ignored, Class probeClass) {
    openClass(owner, probeClass, true);
  }

  /**
   * Handles Payload.register.
   * 
   * @param owner the intercepted API class.
   * @param probeClass the probe class that is being registered.
   */
  public void registerPayload(Class owner, Object ignored, Class probeClass) {
    openClass(owner, probeClass, false);
  }

  /**
   * Registration passes first = true, which always replaces the probe's class reference.
   */
  private void openClass(Class owner, Class probeClass, boolean splitOrPayload) {
    CallState ctx = contexts.get();
    AbstractProbe probe = ctx.findProbe(owner, probeClass, splitOrPayload);
    if (probe != null)
      probe.setProbeClass(probeClass, true);
  }

  /**
   * Handles Payload.openControlObject.
   * 
   * @param owner the intercepted API class.
   * @param probeClass the probe class of the control object.
   * @param value the control object.
   * @param name the name of the control object.
   */
  public void openControlObject(Class owner, Object ignored, Class probeClass, Object value, String name) {
    CallState ctx = contexts.get();
    AbstractProbe probe = ctx.findProbe(owner, probeClass, false);
    // Only active probes record the span. The probe class is refreshed before recording.
    if (probe != null && probe.isActive()) {
      probe.setProbeClass(probeClass, false);
      ProbeContext context = probe.getContext();
      context.addChild(context.enterNamedSpan(ctx.recorder, name, value));
    }
  }

  /**
   * Handles Payload.closeControlObject.
   * 
   * @param owner the intercepted API class.
   * @param probeClass the probe class of the control object.
   * @param value the control object.
   */
  public void closeControlObject(Class owner, Object ignored, Class probeClass, Object value) {
    CallState ctx = contexts.get();
    AbstractProbe probe = ctx.findProbe(owner, probeClass, false);
    if (probe != null && probe.isActive()) {
      probe.setProbeClass(probeClass, false);
      ProbeContext context = probe.getContext();
      context.addChild(context.exitSpanValue(ctx.recorder, value));
    }
  }

  /**
   * Handles ThreadState.enter.
   * 
   * @param owner the intercepted API class.
   * @param value the thread state constant.
   */
  public void enterThreadState(Class owner, Enum value) {
    AgentBootstrap.setProtocolMode(ControllerInterceptor.toOptionFlags(value));
  }

  public void exitThreadState(Class owner, Object instance) {
    AgentBootstrap.startSamplerNative();
  }

  /**
   * Each definition maps an API method, by name and descriptor, to a handler here. The enter
   * parameter indices pick which API arguments follow owner and instance. For example,
   * Split.enter(Class, String) with {0, 1} reaches enterSplit as probeClass and tag. The two
   * Payload.enter overloads differ only by descriptor.
   */
  public InterceptionMethod[] getInterceptionMethods() {
    return new InterceptionMethod[] {
        new InterceptionDefinition(SPLIT_CLASS, "enter", "(Ljava/lang/Class;Ljava/lang/String;)V", 6144)
        .setTargetMethodName("enterSplit")
        .setEnterParameterIndices(new int[] {0, 1}),
        new InterceptionDefinition(SPLIT_CLASS, "exit", "()V", 6144)
        .setTargetMethodName("exitSplit"),
        new InterceptionDefinition(SPLIT_CLASS, "register", "(Ljava/lang/Class;)V", 6144)
        .setTargetMethodName("registerSplit")
        .setEnterParameterIndices(new int[] {0}),
        new InterceptionDefinition(PAYLOAD_CLASS, "enter", "(Ljava/lang/Class;)V", 6144)
        .setTargetMethodName("enterPayload")
        .setEnterParameterIndices(new int[] {0}),
        new InterceptionDefinition(PAYLOAD_CLASS, "enter", "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/Enum;)V", 6144)
        .setTargetMethodName("enterPayloadAll")
        .setEnterParameterIndices(new int[] {0, 1, 2}),
        new InterceptionDefinition(PAYLOAD_CLASS, "exit", "(Ljava/lang/String;)V", 6144)
        .setTargetMethodName("exitPayload")
        .setEnterParameterIndices(new int[] {0}),
        new InterceptionDefinition(PAYLOAD_CLASS, "register", "(Ljava/lang/Class;)V", 6144)
        .setTargetMethodName("registerPayload")
        .setEnterParameterIndices(new int[] {0}),
        new InterceptionDefinition(PAYLOAD_CLASS, "openControlObject", "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;)V", 6144)
        .setTargetMethodName("openControlObject")
        .setEnterParameterIndices(new int[] {0, 1, 2}),
        new InterceptionDefinition(PAYLOAD_CLASS, "closeControlObject", "(Ljava/lang/Class;Ljava/lang/Object;)V", 6144)
        .setTargetMethodName("closeControlObject")
        .setEnterParameterIndices(new int[] {0, 1}),
        new InterceptionDefinition(THREAD_STATE_CLASS, "enter", "()V", 6144)
        .setTargetMethodName("enterThreadState"),
        new InterceptionDefinition(THREAD_STATE_CLASS, "exit", "()V", 6144)
        .setTargetMethodName("exitThreadState"),
    };
  }

  /**
   * Manages the state of the embedded probes of one thread.
   */
  private static class CallState {
    /**
     * Size of the recent probe cache.
     */
    private static final int MAX_ENTRIES = 3;
    /** Value of the innermost open entry. */
    private final Counter timer = new DefaultTimer();
    /** Stack of the probes of the open entries. */
    private final NameList<AbstractProbe> activeProbes = new NameList<AbstractProbe>(MAX_ENTRIES);
    /** Stack of the states of the open entries. */
    private final NameList<Payload> activeStates = new NameList<Payload>(MAX_ENTRIES);
    /** Cache for the probes associated with the last MAX_ENTRIES types. */
    private final AbstractProbe[] recentProbes = new AbstractProbe[MAX_ENTRIES];
    /** Thread context used for recording. */
    private final ThreadContext recorder;

    /**
     * Runs from the ThreadLocal's initialValue, so the recorder belongs to the thread that owns
     * this state.
     */
    public CallState() {
      recorder = ThreadContext.getCurrent();
    }

    /**
     * Opens an entry for a split.
     * 
     * @param methodName the split name.
     * @param startTime the split id, {@link #NO_TIMESTAMP} or 0 if nothing is recorded.
     * @param timingId the id of the probe.
     * @param p the probe, may be null.
     */
    public void endProbe(String methodName, long startTime, int timingId, AbstractProbe p) {
      // A value of 0 pushes nothing. activeProbes and activeStates are always pushed and popped
      // together, so both stacks keep the same depth and a pop returns a matching pair.
      if (startTime != 0) {
        Payload state = null;
        if (p != null) {
          // The probe is already open on this thread, so no new state is created.
          if (activeProbes.contains(p)) {
            // Nested splits of the same probe are only recorded for probes with control objects.
            if (!p.payloadProbe)
              startTime = 0;
          }
          else {
            state = p.newNamedState(methodName);
          }
        }
        if (startTime != 0) {
          // The state is discarded from the data recorder but still pushed, so the exit pops the
          // pair.
          if (startTime == NO_TIMESTAMP) {
            if (state != null)
              p.getContext().getDataRecorder().removeEvent(state);
          }
          else {
            // Without a state (null probe or no named state), only a level is recorded.
            if (state == null)
              recorder.recordLevel(startTime, timingId, true, false);
            else
              recorder.fillLevel(startTime, timingId, state);
          }
          activeProbes.push(p);
          activeStates.push(state);
        }
      }
      // Stores the value, possibly zeroed above. flushPending pops only when it is nonzero.
      timer.push(startTime);
    }

    /**
     * Closes the innermost entry opened by endProbe. With NO_TIMESTAMP the state is attached to
     * the probe context and closed. With a split id the timing is filled in, or the id is released
     * when there is no state or probe.
     */
    public void flushPending() {
      long startTime = timer.pop(0);
      if (startTime != 0) {
        Payload state = activeStates.pop();
        AbstractProbe probe = activeProbes.pop();
        if (startTime == NO_TIMESTAMP) {
          if (state != null&& probe != null) {
            state.attach(probe.getContext());
            probe.closeState(recorder, state);
          }
        }
        else {
          if (state != null && probe != null) {
            recorder.fillTiming(startTime, state);
            probe.closeState(recorder, state);
          }
          else
            recorder.releaseObject(startTime, null);
        }
      }
    }

    public void beginPayload(AbstractProbe p, Object value, Enum aspect) {
      // A null probe, or one already on the stack, opens no nested entry. The timer is set to 0 so
      // endPayload pops nothing.
      if (p == null || activeProbes.contains(p)) {
        timer.push(0);
      }
      else {
        // NO_TIMESTAMP marks a payload entry that endPayload must pop.
        timer.push(NO_TIMESTAMP);
        Payload state = p.newState(aspect, value);
        recorder.fillSampleTimed(state, true);
        // The control object is recorded at the event type's ordinal.
        if (value != null)
          p.getContext().recordValueAt(recorder, value, Payload.ordinalOf(aspect), true);
        activeProbes.push(p);
        activeStates.push(state);
      }
    }

    /**
     * With a name, the state is named, registered under the probe's telemetry id and completed
     * with a snapshot from the given context. Without a name, only an open span on the state's
     * second value is finished.
     */
    public void endPayload(String valueName, ProbeContext context) {
      if (timer.pop(0) != 0) {
        Payload state = activeStates.pop();
        AbstractProbe probe = activeProbes.pop();
        if (state != null && probe != null) {
          ProbeContext pc = probe.getContext();
          if (valueName != null) {
            state.setName(pc, valueName);
            pc.getDataRecorder().endNodeWithMode(state, probe.telemetryId);
            probe.completeState(recorder, state, context.getDataRecorder().isDetailedMode());
          }
          else if (state.getEventValue() != null) {
            pc.finishSpan(recorder, state.getEventValue());
          }
        }
      }
    }

    /**
     * Looks up the probe for a probe class, using a cache of the recently used probes.
     * 
     * @param splitClass the intercepted API class.
     * @param c the probe class.
     * @param first whether the probe is looked up for a split.
     * @return the probe or null.
     */
    public AbstractProbe findProbe(Class splitClass, Class c, boolean first) {
      // A null probe class throws here.
      String className = c.getName();
      // Cache hits compare class names by identity, matching the identity-keyed map in
      // ProbeRegistry. An equal but distinct String misses the cache and falls through to the
      // registry.
      for (int i = 0; i < MAX_ENTRIES; i++) {
        AbstractProbe probe = recentProbes[i];
        if (probe != null && probe.className == className)
          return probe;
      }
      // Null results are not cached, so unknown or unsupported classes reach the registry on every
      // call.
      AbstractProbe result = ProbeRegistry.findProbe(splitClass, c, className, first);
      if (result != null) {
        // Shifts the cache one slot and drops the oldest entry, e.g. [A, B, C] becomes [D, A, B].
        // Hits do not reorder the cache.
        System.arraycopy(recentProbes, 0, recentProbes, 1, MAX_ENTRIES - 1);
        recentProbes[0] = result;
      }
      return result;
    }
  }
}
