package com.torrenex.agent.base;

import com.torrenex.agent.base.callback.CallFormatter;
import com.torrenex.agent.base.config.ConfigKeys;
import com.torrenex.agent.base.config.SessionLoader;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.trigger.xml.ConfigNode;
import com.torrenex.agent.base.util.collections.primitive.Cache;
import com.torrenex.agent.base.util.collections.primitive.HashIdMap;

import java.util.ArrayDeque;
import java.util.Map;
import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Split methods: a compiled user script computes a name from the call's arguments, and the call is
 * recorded below a call tree node of that name until the method ends. Configured like the
 * complexity methods of ComplexityRecorder: one enabled config child per method id.
 */
public class ScriptSplitHooks {

  /**
   * Off while no profiling session is attached; then nothing is split and no names are interned.
   */
  public static volatile boolean enabled;

  private static volatile Cache<String> scriptNames = new HashIdMap<String>();
  private static final Map<String, Map<ClassLoader, CallFormatter>> hooksByScript =
      new ConcurrentHashMap<String, Map<ClassLoader, CallFormatter>>();

  private static final CallFormatter noOpHook = new CallFormatter() {
    public String describe(com.torrenex.agent.base.api.probe.ValueAggregator aggregator, Class caller, Object scope,
        Object arg0, Object arg1, Object arg2, Object arg3, Object arg4) {
      return null;
    }

    public String describe(com.torrenex.agent.base.api.probe.ValueAggregator aggregator, Class caller, Object scope,
        Object[] arguments) {
      return null;
    }
  };

  // per thread, the split node of each open split method call, 0 where no node was entered
  private static final ThreadLocal<ArrayDeque<Long>> openSplits = new ThreadLocal<ArrayDeque<Long>>() {
    @Override
    protected ArrayDeque<Long> initialValue() {
      return new ArrayDeque<Long>();
    }
  };

  public static void setEnabled(boolean enabled) {
    ScriptSplitHooks.enabled = enabled;
  }

  /**
   * The enabled children of the split methods node line up one to one with the method ids; if the
   * counts differ, no method is split. Each needs a compiled script and a positive id.
   */
  public static void configureSplits(ConfigNode rootNode, int[] methodIds) {
    Cache<String> names = new HashIdMap<String>();
    if (rootNode != null && methodIds != null) {
      Vector<ConfigNode> children = rootNode.getChildren();
      int index = 0;
      for (int i = 0; i < children.size() && index <= methodIds.length; i++) {
        ConfigNode child = children.get(i);
        if (!child.getBoolean("enabled", true)) {
          continue;
        }
        if (index < methodIds.length) {
          ConfigNode scriptNode;
          try {
            scriptNode = ConfigKeys.findChildElement(child, "script");
          } catch (IOException e) {
            scriptNode = null;
          }
          String compiledClassName = scriptNode == null ? null : scriptNode.getAttribute("compiledClassName");
          if (compiledClassName != null && compiledClassName.length() > 0 && methodIds[index] > 0) {
            names.put(methodIds[index], compiledClassName);
          }
        }
        index++;
      }
      if (index != methodIds.length) {
        names = new HashIdMap<String>();
      }
    }
    hooksByScript.clear();
    scriptNames = names;
  }

  public static void runScript(int methodId, Class clazz, Object target, Object arg0, Object arg1, Object arg2,
      Object arg3, Object arg4) {
    String name = null;
    try {
      CallFormatter script = scriptFor(methodId, clazz);
      if (script != null) {
        name = script.describe(ScriptContextStore.getInstance(), clazz, target, arg0, arg1, arg2, arg3, arg4);
      }
    } catch (Throwable t) {
      ErrorReporter.handleError(t);
    } finally {
      enterSplit(methodId, name);
    }
  }

  public static void runScriptVarargs(int methodId, Class clazz, Object target, Object[] args) {
    String name = null;
    try {
      CallFormatter script = scriptFor(methodId, clazz);
      if (script != null) {
        name = script.describe(ScriptContextStore.getInstance(), clazz, target, args);
      }
    } catch (Throwable t) {
      ErrorReporter.handleError(t);
    } finally {
      enterSplit(methodId, name);
    }
  }

  /**
   * Leaves the split node the matching runScript entered, if any.
   */
  public static void endCall() {
    Long ref = openSplits.get().poll();
    if (ref != null && ref.longValue() != 0) {
      ThreadContext.getCurrent().releaseObject(ref.longValue(), null);
    }
  }

  /**
   * The script instance for the class's loader, created on first use; a script that can't be
   * loaded there is remembered as the no-op hook, and null is returned for it.
   */
  public static <T> T lookupScript(Class clazz, Map<ClassLoader, T> loaderHooks, String scriptName, T noOpHook) {
    ClassLoader loader = clazz == null || clazz.getClassLoader() == null ? ClassLoader.getSystemClassLoader()
        : clazz.getClassLoader();
    T hook = loaderHooks.get(loader);
    if (hook == null) {
      try {
        hook = (T) (Object) SessionLoader.instantiateClass(scriptName, loader);
      } catch (Throwable t) {
        ErrorReporter.handleError(t);
      }
      if (hook == null) {
        hook = noOpHook;
      }
      loaderHooks.put(loader, hook);
    }
    return hook == noOpHook ? null : hook;
  }

  private static CallFormatter scriptFor(int methodId, Class clazz) {
    String scriptName = enabled ? scriptNames.get(methodId) : null;
    if (scriptName == null) {
      return null;
    }
    Map<ClassLoader, CallFormatter> hooks = hooksByScript.get(scriptName);
    if (hooks == null) {
      hooks = new ConcurrentHashMap<ClassLoader, CallFormatter>();
      hooksByScript.put(scriptName, hooks);
    }
    return lookupScript(clazz, hooks, scriptName, noOpHook);
  }

  /**
   * A named split enters a node for the name, at the method's id as level, as an embedded split
   * does for its probe; without a name only the stack entry is kept, so endCall stays balanced.
   */
  private static void enterSplit(int methodId, String name) {
    long ref = 0;
    if (name != null && enabled) {
      ref = ErrorReporter.idForName(name);
      if (ref != 0) {
        ThreadContext.getCurrent().recordLevel(ref, methodId, true, false);
      }
    }
    openSplits.get().push(ref);
  }
}
