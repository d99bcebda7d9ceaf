package com.torrenex.agent.execution;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.Callable;

/**
 * Runs agent work that reads the application's state with the agent's own permissions.
 */
public final class GroupFiles {

  private GroupFiles() {
  }

  public static <T> T execute(final Callable<T> task) throws Exception {
    try {
      return AccessController.doPrivileged(new PrivilegedExceptionAction<T>() {
        public T run() throws Exception {
          return task.call();
        }
      });
    } catch (java.security.PrivilegedActionException e) {
      throw e.getException();
    }
  }
}
