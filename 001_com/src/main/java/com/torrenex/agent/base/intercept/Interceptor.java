/*
 * Callbacks around an intercepted method: onEnter receives the receiver and arguments, then onExit
 * the return value or onThrow the exception; InterceptorChain calls reset when it replaces a
 * registration.
 */
package com.torrenex.agent.base.intercept;

public interface Interceptor {
	void onEnter(Class clazz, ScriptMapHolder scriptMapHolder, Object object, Object[] parameters, int extraFields) throws Exception;

	void onExit(Object returnValue, Class clazz, ScriptMapHolder scriptMapHolder, int extraFields) throws Exception;

	void onThrow(Throwable throwable, Class clazz, ScriptMapHolder scriptMapHolder, int extraFields) throws Exception;

	void reset();
}
