/*
 * Keeps one AbstractProbe per probe class name and creates it on first lookup. The map is
 * copy-on-write: readers use the volatile field without locking, while writers copy it under the
 * class lock and publish the new map. Keys are compared by reference, so a hit needs the same
 * String instance.
 */
package com.torrenex.agent.base.config.reflect;

import com.torrenex.agent.base.CallAgent;
import com.torrenex.agent.base.probes.CustomProbeRegistry;

import java.util.IdentityHashMap;

import javax.annotation.concurrent.GuardedBy;

public class ProbeRegistry {
  /** Placeholder for probe classes that could not be parsed. */
  private static final AbstractProbe UNSUPPORTED = new ReflectiveProbe();
  /** The currently known probes by class name. */
  private static volatile IdentityHashMap<String, AbstractProbe> probes = new IdentityHashMap<>();

  @GuardedBy("ConfigurationProvider.class")
  public static AbstractProbe findProbe(Class splitClass, Class c, String className, boolean first) {
    AbstractProbe result = probes.get(className);
    if (result == null) {
      // Filtering is turned on while the probe is built and is turned off again only if it was off
      // before, which keeps any outer setting.
      boolean oldState = CallAgent.filterEvent(true);
      AbstractProbe created;
      try {
        created = first ? new ReflectiveProbeOptions(c) : new ReflectiveProbe(splitClass, c);
      }
      catch (Throwable e) {
        System.err.println("ZendeNo> ERROR parsing embedded probe " + c);
        e.printStackTrace();
        // The failure is cached as UNSUPPORTED, so the class is not parsed again; the method
        // returns null for it.
        created = UNSUPPORTED;
      }
      finally {
        if (!oldState)
          CallAgent.filterEvent(false);
      }
      // Double check under the lock, another thread may have registered the probe meanwhile.
      synchronized (ProbeRegistry.class) {
        IdentityHashMap<String, AbstractProbe> copy = new IdentityHashMap<>(probes);
        result = copy.get(className);
        if (result == null) {
          result = created;
          initializeProbe(result, c);
          copy.put(className, result);
          probes = copy;
        }
      }
    }
    return result == UNSUPPORTED ? null: result;
  }

  private static synchronized void initializeProbe(AbstractProbe result, final Class c) {
    result.startTime = CustomProbeRegistry.nextProbeId();
    // A probe with neither events nor telemetries still gets an id but is not registered, and its
    // flags stay 0.
    if (result.isEventEnabled() || !result.getTelemetries().isEmpty()) {
      com.torrenex.agent.base.flags.ProbeRegistry.registerScriptProbe(result, c.getName());
      result.loadFlags();
    }
  }
}
