package com.torrenex.agent.base.probe.hook;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The class loaders the native agent reports, each with the class it was reported for. Keys are
 * weak, so a registered loader can still be collected.
 */
public class ClassLoaderRegistry {

  private static final ClassLoaderRegistry INSTANCE = new ClassLoaderRegistry();

  private final Map<ClassLoader, WeakReference<Class>> loaders =
      new WeakHashMap<ClassLoader, WeakReference<Class>>();

  public static ClassLoaderRegistry getInstance() {
    return INSTANCE;
  }

  public synchronized void register(Class clazz, ClassLoader loader) {
    loaders.put(loader, new WeakReference<Class>(clazz));
  }
}
