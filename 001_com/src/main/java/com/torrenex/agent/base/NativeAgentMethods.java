/*
 * Registers natives for a class by id through register0, after first running the replaceable
 * INITIALIZER hook, and turns a nonzero result code into a RuntimeException.
 */
package com.torrenex.agent.base;

import com.zendeno.annotation.KeepNatives;

@KeepNatives
public class NativeAgentMethods {
  private static native int register0(Class clazz, int id);

  public static void register(Class clazz, int id) {
    // Runs before every registration. The default hook does nothing, and the field is volatile so
    // a replacement is seen by other threads.
    INITIALIZER.initialize();
    int result = register0(clazz, id);
    // The message carries the class, the id and the nonzero code.
    if (result != 0) {
      throw new RuntimeException("could not register methods for " + clazz + ", id " + id + ", code " + result);
    }
  }

  public static volatile Initializer INITIALIZER = new Initializer() {
    public void initialize() {
    }
  };

  public static interface Initializer {
    public void initialize();
  }
}
