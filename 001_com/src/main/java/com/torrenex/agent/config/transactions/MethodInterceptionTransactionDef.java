package com.torrenex.agent.config.transactions;

import com.torrenex.agent.config.transactions.naming.MethodNameElement;

import java.util.List;

/**
 * Base class for class and method constrained transaction entities.
 */
public abstract class MethodInterceptionTransactionDef extends ClassFilterTransactionDef {

  /**
   * Static service method to construct a transaction name based on a method's environment entities.
   *
   * @param naming The naming elements to use
   * @param environment the method transaction's environment
   * @return The transaction name.
   */
  public static String getTransactionName(List<NamingElement> naming, MethodInterceptionTransactionEnvironment environment) {
    // Elements are appended in list order; an empty list yields an empty name.
    StringBuilder sb = new StringBuilder();
    int index = 0;
    for (NamingElement element : naming) {
      // 1-based position of the element being resolved
      index++;
      try {
        // Method-level elements need the method name from the environment, while every other
        // element is resolved as a class-level element.
        if (element instanceof MethodNameElement) {
          ((MethodNameElement)element).appendName(sb, environment);
        } else {
          classInterceptionAppendTransactionName(element, environment, sb);
        }
      } catch (EnvironmentException e) {
        // A failed element does not abort the loop; the remaining elements are still appended
        // after the handler runs with the element's position.
        handleEnvironmentException(e, environment, index);
      }
    }
    return sb.toString();
  }

  /**
   * The environment for method transaction entity name resolving.
   */
  public static class MethodInterceptionTransactionEnvironment extends ClassFilterTransactionDef.ClassInterceptionTransactionEnvironment
      implements MethodNameElement.TransactionEnvironment {

    /** The method name. */
    private String methodName;

    /**
     * Instantiates a new method transaction naming environment.
     *
     * @param className the class name
     * @param methodName the method name
     * @param classLoader the class loader
     * @param parameters the paramters
     */
    public MethodInterceptionTransactionEnvironment(String className, String methodName, Object classLoader, Object[] parameters) {
      super(className, classLoader, parameters);
      this.methodName = methodName;
    }

    /**
     * Gets the method name.
     *
     * @return the method name
     */
    @Override
    public String getMethodName() {
      return methodName;
    }

    @Override
    public String toString() {
      // Renders as the superclass text followed by a dot and the method name.
      return super.toString() + "." + getMethodName();
    }
  }
}
