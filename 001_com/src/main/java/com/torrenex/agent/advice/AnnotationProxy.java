/*
 * Adapts AnnotationCollector to the agent: errors go to the agent's logging, annotation proxies
 * come from ProxyFactory, and every collector it creates is again an AnnotationProxy.
 */
package com.torrenex.agent.advice;

import com.torrenex.agent.AgentConstants;
import com.torrenex.agent.base.instrument.probes.annotation.AnnotationCollector;
import com.torrenex.agent.base.util.log.LogCategory2;
import com.torrenex.agent.instrument.ProxyFactory;
import com.torrenex.agent.util.LogFacade;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;

public class AnnotationProxy extends AnnotationCollector {
	

	public <T extends Annotation> AnnotationProxy(Class<T> type, Callback<T> callback) {
		super(type, callback);
	}

	@Override
	protected void handleError(int logLevel, Throwable throwable) {
		// Level 0 is reported through AgentConstants.logError; every other level is logged under
		// the COMMON category with that level.
		if (logLevel == 0) {
			AgentConstants.logError(throwable);
		} else {
			LogFacade.log(LogCategory2.COMMON, logLevel, true, throwable);	
		}
	}

	@Override
	protected <T extends Annotation> T newProxy(Class<T> type, InvocationHandler handler) {
		return (T) ProxyFactory.newProxy(type, handler);
	}

	@Override
	protected <T extends Annotation> AnnotationCollector createCollector(final Class<T> type,
			final AnnotationCollector.Callback<T> callback) {
		// Returning this subclass means collectors created from this one keep the same error
		// handling and proxy creation.
		return new AnnotationProxy(type, callback);
	}
}
