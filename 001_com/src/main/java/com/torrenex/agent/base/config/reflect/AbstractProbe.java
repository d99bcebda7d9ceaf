/*
 * Wraps a probe class supplied by the application and configures itself from it by reflection. The
 * constructor creates one instance through the no-argument constructor, reads its name,
 * description, event and default-telemetry settings, and builds the ProbeDescriptor. Subclasses
 * hook into construction through isRecordable, hasControlObjects, configureTypes and initProbe.
 * Telemetry methods are then gathered from the class. At run time the probe builds Payload records
 * and hands them to the inherited contextImpl. loadFlags must run before newState, because
 * newState uses the flags it sets.
 */
package com.torrenex.agent.base.config.reflect;

import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.interception.Arguments;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.interception.MetaData;
import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.probes.BaseProbe;
import com.torrenex.agent.base.probes.Payload;
import com.torrenex.agent.base.interception.params.InterceptedMethod;
import com.torrenex.agent.base.interception.params.MeasurementGrouper;
import com.torrenex.agent.base.config.annotation.LineAnnotation;
import com.torrenex.agent.base.util.reflect.ReflectionUtil;

import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractProbe extends BaseProbe {
  public final String className;
  /**
   * Held weakly, so this reference alone does not keep the probe class reachable; getProbeClass
   * returns null once the class is collected, and setProbeClass replaces it.
   */
  WeakReference<Class<?>> probeClassRef;
  /** Id assigned to the probe when it is registered. */
  public int startTime;
  /** Hook id of the probe context. */
  protected int flags;
  /** Index of the telemetry bits. */
  public int telemetryId;
  /** Whether the probe records events. */
  private final boolean recordable;
  /** Whether the probe defines control objects. */
  public final boolean payloadProbe;
  /** Support for generating description items of instances of this probe class. */
  protected final ProbeDescriptor metaData;

  /**
   * Yields a probe with an empty class name, no probe class, and both recordable and payloadProbe
   * false; ReflectiveProbe() reaches this constructor implicitly for the registry's placeholder.
   */
  protected AbstractProbe() {
    className = "";
    probeClassRef = new WeakReference<>(null);
    recordable = false;
    payloadProbe = false;
    metaData = (ProbeDescriptor)ProbeDescriptor.create("");
  }

  /**
   * The steps run in this order because recordable must be known before the descriptor is made
   * visible, and because initProbe and registerTelemetries both use metaData. Any reflective
   * failure propagates to the caller.
   */
  protected AbstractProbe(Class<?> probeClass) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
    className = probeClass.getName();
    probeClassRef = new WeakReference<>(probeClass);

    // Create instance for the initialization.
    Object probe = createInstance(probeClass);
    // getMethod finds only public methods, inherited ones included; the result is cast to String.
    String name = (String)ReflectionUtil.makeAccessible(probeClass.getMethod("getName")).invoke(probe);

    payloadProbe = hasControlObjects(probeClass, probe);
    recordable = isRecordable(probeClass, probe);
    // The Boolean results are unboxed, so a null return throws NullPointerException.
    boolean required = (Boolean)ReflectionUtil.makeAccessible(probeClass.getMethod("isEvents")).invoke(probe);
    boolean gauges = (Boolean)ReflectionUtil.makeAccessible(probeClass.getMethod("isDefaultTelemetries")).invoke(probe);

    metaData = (ProbeDescriptor)MetaData.create(name);
    metaData.setVisible(recordable);
    // Optional description declared by the probe.
    String description = (String)ReflectionUtil.makeAccessible(probeClass.getMethod("getDescription")).invoke(probe);
    // A null description keeps the name passed to create.
    if (description != null)
      metaData.setName(description);
    // Probes that are not recordable get no custom types and no Events or Average Duration
    // entries.
    if (this.recordable) {
      metaData.setDescription(name);
      metaData.setRequired(required);

      int[] positions = configureTypes(probeClass, probe);

      if (gauges) {
        metaData.addIndexedCount("Events", positions, "", false);
        metaData.addIndexedDuration("Average Duration", positions, "", false);
      }
    }
    initProbe(probeClass, probe, gauges);
    registerTelemetries(probeClass);
  }

  /**
   * Default does nothing; ReflectiveProbe overrides it to read isControlObjects.
   */
  protected void initProbe(Class<?> probeClass, Object probe2, boolean gauges2) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
  }

  @NotNull
  protected final Object createInstance(final Class<?> probeClass) throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    // The probe class needs a declared no-argument constructor, otherwise NoSuchMethodException is
    // thrown.
    return ReflectionUtil.makeAccessible(probeClass.getDeclaredConstructor()).newInstance();
  }

  protected boolean isRecordable(Class<?> probeClass, Object probe2) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    return true;
  }

  protected boolean hasControlObjects(Class<?> probeClass, Object probe2) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    return false;
  }

  /**
   * Registers all custom value types with the configuration instance.
   * 
   * @param probeClass the probe class.
   * @param probe the probe instance.
   */
  protected int[] configureTypes(Class<?> probeClass, Object probe) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    // The base passes no custom type class; ReflectiveProbe passes the one returned by
    // getCustomTypes.
    return configureCustomTypes(metaData, null);
  }

  /**
   * Methods are visited in class-file order, so telemetries are grouped in declaration order. The
   * annotation is matched by the suffix of its type name, so an annotation named Telemetry from
   * any package qualifies. The break adds each method at most once.
   */
  private void registerTelemetries(Class<?> type) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    MeasurementGrouper grouper = new MeasurementGrouper();
    for (Method m: DeclarationOrder.sortMethodsByClassFile(type)) {
      if (!isTelemetryMethod(m))
        continue;
      for (Annotation a: m.getDeclaredAnnotations()) {
        if (a.annotationType().getName().endsWith(".Telemetry")) {
          ReflectionUtil.makeAccessible(m);
          LineAnnotation ln = new LineAnnotation(a);
          grouper.add(new InterceptedMethod(ln, ln.getFormat().isStacked(), m));
          break;
        }
      }
    }
    getTelemetries().addAll(grouper.collectMeasurements(metaData));
  }

  @Override
  @Nullable
  protected Class getProbeClass() { return probeClassRef.get(); }

  /**
   * For example, public static long count() and public static Long total() qualify; an instance
   * method, or one with a parameter, does not.
   */
  public static boolean isTelemetryMethod(Method m) {
    int modi = m.getModifiers();
    return Modifier.isPublic(modi)
        && Modifier.isStatic(modi)
        && m.getParameterTypes().length == 0
        && isNumericType(m.getReturnType());
  }

  private static boolean isNumericType(Class<?> c) {
    // Boxed types are covered by Number; char and boolean are rejected.
    return Number.class.isAssignableFrom(c)
        || c == Integer.TYPE || c == Long.TYPE
        || c == Double.TYPE || c == Float.TYPE
        || c == Short.TYPE  || c == Byte.TYPE;
  }

  @Override
  public MetaData getMetaData() { return metaData; }

  public InterceptionMethod[] getInterceptionMethods() { return new InterceptionMethod[0]; }

  /**
   * Creates the data record for a call tree.
   */
  public Payload newState(Enum<?> aspect, Object value) {
    return Payload.create(flags, aspect, value);
  }

  public Payload newNamedState(String name) {
    // Returns null while inactive, so callers must handle a null state.
    return isActive() ? new Payload(contextImpl, name, flags) : null;
  }

  public void closeState(ThreadContext recorder, Payload state) {
    // Opens a span for the state's event ordinal and value, passes state.copy() to the data
    // recorder as a finished event, and then adds the span as a child; completeState differs only
    // in recording a sample.
    Arguments a = contextImpl.enterSpanAt(recorder, state, state.getEventOrdinal(), state.getEventValue());
    contextImpl.getDataRecorder().finishEvent(state.copy());
    contextImpl.addChild(a);
  }

  public void completeState(ThreadContext recorder, Payload state, boolean snapshot) {
    Arguments a = contextImpl.enterSpanAt(recorder, state, state.getEventOrdinal(), state.getEventValue());
    contextImpl.getDataRecorder().recordSample(state.copy(), snapshot);
    contextImpl.addChild(a);
  }

  public ProbeContext getContext() { return contextImpl; }

  @Override
  public void setRecording(boolean startStop, boolean preserveStates, boolean reduced) {
    super.setRecording(startStop, preserveStates, reduced);
    // Stopping also clears the telemetry methods, which setProbeClass otherwise only does on a
    // class change.
    if (!startStop)
      stopTelemetries();
  }

  protected void stopTelemetries() {
    for (InterceptedMethod meth: getTelemetries())
      meth.clearMethod();
  }

  public void setProbeClass(Class c, boolean first) {
    // A first registration always replaces the class; later calls replace it only after the old
    // class was collected.
    if (first || probeClassRef.get() == null) {
      probeClassRef = new WeakReference<>(c);
      stopTelemetries();
    }
  }

  public boolean isActive() {
    // Requires both global recording and a recordable probe.
    return recording && recordable;
  }

  // Whether the probe records events, regardless of the recording state.
  public boolean isEventEnabled() {
    return recordable;
  }

  @OverridingMethodsMustInvokeSuper
  public void loadFlags() {
    // Overrides must call this first, because ReflectiveProbe reads flags right after
    // super.loadFlags.
    flags = getContext().getHookId();
  }
}
