/*
 * Adapts an interceptor to the InterceptionHandler callbacks under a fixed hook id. It forwards
 * entry, normal exit and exception exit to the interceptor together with an optional ProbeContext.
 * When no context is set, it reports itself suspended and enabled for every class.
 */
package com.torrenex.agent.base.interception2;

import com.torrenex.agent.base.interception.Interceptor;
import com.torrenex.agent.base.interception.MetaDataAware;
import com.torrenex.agent.base.flags.MetricHandle;

public class ContextInterceptor extends AbstractInterceptor {

	private ProbeContext context;
	private int hookId;

	public ContextInterceptor(MetaDataAware interceptor, int hookId) {
		super(interceptor);
		this.hookId = hookId;
	}

	/**
	 * When the wrapped object is a MetricHandle, it receives the same context, which may be null.
	 */
	public ContextInterceptor(MetaDataAware interceptor, ProbeContext context, int hookId) {
		this(interceptor, hookId);
		this.context = context;
		if (interceptor instanceof MetricHandle) {
			((MetricHandle)interceptor).setContext(this.context);
		}
	}

	/**
	 * The cast throws ClassCastException if the wrapped object is not an Interceptor. With the
	 * two-argument constructor, the context passed on is null.
	 */
	public void onEnter(Object instance, Class suppliedCaller, String messageClass, String message, String signature, Object[] args) throws Throwable {
		((Interceptor)interceptor).interceptionEnter(context, instance, suppliedCaller, messageClass, message, signature, args);
	}

	public void onExit(Class suppliedCaller, String messageClass, String message, String signature, Object returnValue) throws Throwable {
		((Interceptor)interceptor).interceptionExit(context, suppliedCaller, messageClass, message, signature, returnValue);
	}

	public void onExceptionExit(Class suppliedCaller, String messageClass, String message, String signature, Throwable exception)
			throws Throwable {
		((Interceptor)interceptor).interceptionExceptionExit(context, suppliedCaller, messageClass, message, signature, exception);
	}

	public boolean isSuspended() {
		// A missing context counts as suspended.
		if (context == null) {
			return true;
		}
		return context.isSuspended();
	}

	public int getId() {
		return hookId;
	}

	public boolean isEnabledFor(String myClass) {
		// A missing context counts as enabled for every class name.
		if (context == null) {
			return true;
		}
		return context.isEnabledFor(myClass);
	}

}
