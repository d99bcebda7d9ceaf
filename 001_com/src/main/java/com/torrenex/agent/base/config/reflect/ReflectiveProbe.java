/*
 * Builds a probe from a probe class and adds handling for control objects. It reads
 * isControlObjects and getCustomTypes from the probe instance. When getControlObjectName is
 * implemented outside the PayloadProbe class, a separate instance calls it to produce creation
 * text. It also allocates a telemetry bit once flags are loaded.
 */
package com.torrenex.agent.base.config.reflect;

import com.torrenex.agent.base.CallAgent;
import com.torrenex.agent.base.flags.FlagMapping;
import com.torrenex.agent.base.util.reflect.ReflectionUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectiveProbe extends AbstractProbe {
  private final boolean external;
  private Method controlObjectGetter;
  private Object controlObjectOwner;

  ReflectiveProbe() {
    this.external = false;
  }

  ReflectiveProbe(Class splitClass, Class<?> probeClass) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
    super(probeClass);
    Method m = findControlObjectNameMethod(probeClass);
    // For example, if splitClass is a.b.Split and getControlObjectName is declared in
    // a.b.PayloadProbe, external is false and the inherited text is used.
    external = !m.getDeclaringClass().getName().equals(splitClass.getPackage().getName() + ".PayloadProbe");
    if (external) {
      controlObjectGetter = m;
      controlObjectOwner = createInstance(probeClass);
    }
  }

  @Override
  protected void initProbe(Class<?> probeClass, Object probe, boolean gauges) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    boolean controlObjects = (Boolean)ReflectionUtil.makeAccessible(probeClass.getMethod("isControlObjects")).invoke(probe);
    if (controlObjects) {
      metaData.setSortable(true);
      if (gauges)
        metaData.setGroup("Recorded Open Control Objects");
    }
  }

  private static Method findControlObjectNameMethod(Class<?> probeClass) throws NoSuchMethodException {
    return ReflectionUtil.makeAccessible(probeClass.getMethod("getControlObjectName", Object.class));
  }

  @Override
  protected void stopTelemetries() {
    super.stopTelemetries();
    // After clearing, getUnrecordedCreationText rebuilds the getter and owner from the weakly held
    // class on each call, keeping them in locals only.
    controlObjectGetter = null;
    controlObjectOwner = null;
  }

  @Override
  public String getUnrecordedCreationText(Object item) {
    if (external) {
      Method m = controlObjectGetter;
      Object local = controlObjectOwner;
      if (m == null || local == null) {
        Class probeClass = this.probeClassRef.get();
        if (probeClass != null) {
          try {
            local = createInstance(probeClass);
            m = findControlObjectNameMethod(probeClass);
          } catch (Throwable ex) {
            ex.printStackTrace();
          }
        }
      }
      if (m != null && local != null) {
        boolean oldState = CallAgent.filterEvent(true);
        try {
          // A failing call returns "ERROR: " plus the cause; the exception is unwrapped one level,
          // which reaches the target of an InvocationTargetException.
          return (String)m.invoke(local, item);
        }
        catch (Throwable ex) {
          Throwable effective = ex;
          if (effective.getCause() != null)
            effective = effective.getCause();
          return "ERROR: " + effective.toString();
        } finally {
          if (!oldState)
            CallAgent.filterEvent(false);
        }
      }
    }
    // Used when the probe is not external or when no getter could be obtained.
    return super.getUnrecordedCreationText(item);
  }

  @Override
  protected int[] configureTypes(Class<?> probeClass, Object probe) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    Class customTypes = (Class)ReflectionUtil.makeAccessible(probeClass.getMethod("getCustomTypes")).invoke(probe);
    return configureCustomTypes(metaData, customTypes);
  }

  @Override
  public void loadFlags() {
    super.loadFlags();
    // Depends on flags set by super.loadFlags, so the order cannot change.
    telemetryId = FlagMapping.allocateBit(flags);
  }
}
