/*
 * Entry points that pass a probe id, class, target and up to five arguments to
 * ScriptSplitHooks.runScript, filling unused slots with null. An Object array goes to
 * runScriptVarargs instead. Each method passes any Throwable to ErrorReporter.handleError and
 * never rethrows it, so a failing script does not propagate into the caller. flushProbes ends the
 * current call the same way.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.flags.ErrorReporter;

public class ProbeInvoker {
  public static void invokeProbe(int probeId, Class clazz, Object target) {
    try {
      ScriptSplitHooks.runScript(probeId, clazz, target, null, null, null, null, null);
    } catch (Throwable t) {
      ErrorReporter.handleError(t);
    }
  }

  public static void invokeProbe(int probeId, Class clazz, Object target, Object arg1) {
    try {
      ScriptSplitHooks.runScript(probeId, clazz, target, arg1, null, null, null, null);
    } catch (Throwable t) {
      ErrorReporter.handleError(t);
    }
  }

  public static void invokeProbe(int probeId, Class clazz, Object target, Object arg1, Object arg2) {
    try {
      ScriptSplitHooks.runScript(probeId, clazz, target, arg1, arg2, null, null, null);
    } catch (Throwable t) {
      ErrorReporter.handleError(t);
    }
  }

  public static void invokeProbe(int probeId, Class clazz, Object target, Object arg1, Object arg2, Object arg3) {
    try {
      ScriptSplitHooks.runScript(probeId, clazz, target, arg1, arg2, arg3, null, null);
    } catch (Throwable t) {
      ErrorReporter.handleError(t);
      // Unlike the other fixed-arity overloads, this one also prints the stack trace.
      t.printStackTrace();
    }
  }

  public static void invokeProbe(int probeId, Class clazz, Object target, Object arg1, Object arg2, Object arg3, Object arg4) {
    try {
      ScriptSplitHooks.runScript(probeId, clazz, target, arg1, arg2, arg3, arg4, null);
    } catch (Throwable t) {
      ErrorReporter.handleError(t);
    }
  }

  public static void invokeProbe(int probeId, Class clazz, Object target, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
    try {
      ScriptSplitHooks.runScript(probeId, clazz, target, arg1, arg2, arg3, arg4, arg5);
    } catch (Throwable t) {
      ErrorReporter.handleError(t);
    }
  }

  public static void invokeProbe(int probeId, Class clazz, Object target, Object[] args) {
    try {
      ScriptSplitHooks.runScriptVarargs(probeId, clazz, target, args);
    } catch (Throwable t) {
      ErrorReporter.handleError(t);
    }
  }

  public static void flushProbes() {
    try {
      ScriptSplitHooks.endCall();
    } catch (Throwable t) {
      ErrorReporter.handleError(t);
      // The stack trace is printed after the error is handed on.
      t.printStackTrace();
    }
  }
}
