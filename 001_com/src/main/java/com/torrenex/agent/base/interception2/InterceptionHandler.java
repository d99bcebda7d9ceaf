/*
 * Callbacks a handler receives when an intercepted method is entered, returns normally or throws,
 * plus queries for whether it is suspended and whether it applies to a given class name.
 */
package com.torrenex.agent.base.interception2;

/**
 * Callbacks for entry into and exit from intercepted methods.
 * 
 */
public interface InterceptionHandler {

	void onEnter(Object instance, Class suppliedCaller, String messageClass, String message, String signature, Object[] args) throws Throwable;

	void onExit(Class suppliedCaller, String messageClass, String message, String signature, Object returnValue) throws Throwable;

	void onExceptionExit(Class suppliedCaller, String messageClass, String message, String signature, Throwable exception) throws Throwable;

	boolean isSuspended();

	boolean isEnabledFor(String className);
	

}
