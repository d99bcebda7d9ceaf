/*
 * Callback contract for interception. On entry the interceptor receives the receiver and
 * arguments, on normal exit the result, and on exceptional exit the thrown error, each together
 * with the context, class and method descriptor. getInterceptionMethods lists the methods it
 * targets.
 */
package com.torrenex.agent.base.interception;

public interface Interceptor extends MetaDataAware {

    void interceptionEnter(InterceptionContext context, Object self, Class selfClass, String className, String methodName, String methodDescriptor, Object[] args) throws Throwable;

    void interceptionExit(InterceptionContext context, Class selfClass, String className, String methodName, String methodDescriptor, Object result) throws Throwable;

    void interceptionExceptionExit(InterceptionContext context, Class selfClass, String className, String methodName, String methodDescriptor, Throwable error) throws Throwable;

    InterceptionMethod[] getInterceptionMethods();
}
