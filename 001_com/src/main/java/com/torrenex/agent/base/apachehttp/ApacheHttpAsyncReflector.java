/*
 * Reaches into Apache HttpClient async objects by reflection, reading request lines, status codes,
 * route target hosts, entities, response consumers and connection fields without compiling against
 * that library. Each Method or Field slot starts as the inherited unset marker and is filled on
 * the first call, then reused by every later call on this instance. Most lookups first search the
 * object's hierarchy for the library interface that declares the member and fall back to the
 * runtime class. wrapWithClass builds a proxy around a response consumer through
 * ProxyClassFactory.
 */
package com.torrenex.agent.base.apachehttp;

import com.torrenex.agent.base.shared.proxy.ListenerFactory;
import com.torrenex.agent.base.shared.proxy.ProxyClassFactory;
import com.torrenex.agent.base.util.reflect.ClassMatcher;
import com.torrenex.agent.base.util.reflect.ReflectiveLookup;
import com.torrenex.agent.base.util.reflect.ReflectionUtil;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

class ApacheHttpAsyncReflector extends ReflectiveLookup {

	// Resolved lazily on first use; the unset markers mean "not looked up yet"
	private Method setHeaderMethod = unsetMethod;
	private Method getRequestLineMethod = unsetMethod;
	private Method getRequestMethodMethod = unsetMethod;
	private Method getRequestUriMethod = unsetMethod;
	private Method getCurrentRequestMethod = unsetMethod;
	private Method getStatusLineMethod = unsetMethod;
	private Method getStatusCodeMethod = unsetMethod;
	private Method getHandlerRouteMethod = unsetMethod;
	private Method getRouteMethod = unsetMethod;
	private Method getTargetHostMethod = unsetMethod;
	private Method getEntityMethod = unsetMethod;
	private Method getResponseConsumerMethod = unsetMethod;
	private Field connHolderField = unsetField;
	private Field managedConnField = unsetField;
	private Field managedConnAltField = unsetField;
	private Field responseConsumerField = unsetField;
	
	/**
	 * One-entry cache of the proxy factory, keyed by the class it wraps; a call with another class
	 * replaces it.
	 */
	private ListenerFactory wrapperCache;

	public Object wrapWithClass(Object consumer, Class consumerClass) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
		ListenerFactory wrapper = wrapperCache;
		// Calls alternating between consumer classes A and B rebuild the factory on every call,
		// because only the last class is kept.
		if ( wrapper == null || wrapper.getWrappedClass() != consumerClass ) {
			wrapper = ProxyClassFactory.createFactory(consumerClass, "com/torrenex/agent/base/callee/ApacheHttpAsyncResponseConsumer", false,
					ProxyClassFactory.ProxyOption.MUTABLE, ProxyClassFactory.ProxyOption.NONE, ProxyClassFactory.ProxyOption.MUTABLE);
			wrapperCache = wrapper;
		}
		return wrapper.create(consumer, null, null, 0);
	}
	
	public void invokeSetHeader(boolean verbose, Object httpMessage, String header, String value) {
		if ( setHeaderMethod == unsetMethod ) {
			// Finding setHeader on the HttpMessage interface, where found, gives a Method that
			// also works on later messages of other implementing classes; a Method taken from one
			// concrete class would not.
			ClassMatcher cm = ReflectionUtil.findClass(httpMessage.getClass(), "org.apache.http.HttpMessage");
			setHeaderMethod = ReflectionUtil.findMethod(cm.type != null ? cm.type : httpMessage.getClass(), "setHeader", String.class, 
					String.class).method;
		}
		invokeMethodWithArgs(verbose, setHeaderMethod, httpMessage, header, value);
	}

	public Object getConnHolder(boolean verbose, Object handler) {
		// resolveField receives the current cached value, so the field is looked up on the first
		// holder class seen.
		connHolderField = resolveField(connHolderField, handler.getClass(), "connHolder");
		return getFieldValue(verbose, connHolderField, handler);
	}
	public Object getManagedConn(boolean verbose, Object connHolder) {
		managedConnField = resolveField(managedConnField, connHolder.getClass(), "managedConn");
		return getFieldValue(verbose, managedConnField, connHolder);
	}
	public Object getManagedConnAlt(boolean verbose, Object connHolder) {
		// Keeps its own cached Field, separate from managedConnField, though it resolves the same
		// field name.
		managedConnAltField = resolveField(managedConnAltField, connHolder.getClass(), "managedConn");
		return getFieldValue(verbose, managedConnAltField, connHolder);
	}
	public Object invokeGetRequestLine(boolean verbose, Object request) {
		if ( getRequestLineMethod == unsetMethod ) {
			ClassMatcher cm = ReflectionUtil.findClass(request.getClass(), "org.apache.http.HttpRequest");
			getRequestLineMethod = ReflectionUtil.findMethod(cm.type != null ? cm.type : request.getClass(), "getRequestLine").method;
		}
		return invokeMethod(verbose, getRequestLineMethod, request);
	}
	public String getRequestMethod(boolean verbose, Object requestLine) {
		if ( getRequestMethodMethod == unsetMethod ) {
			ClassMatcher cm = ReflectionUtil.findClass(requestLine.getClass(), "org.apache.http.RequestLine");
			getRequestMethodMethod = ReflectionUtil.findMethod(cm.type != null ? cm.type : requestLine.getClass(), "getMethod").method;
		}
		return (String)invokeMethod(verbose, getRequestMethodMethod, requestLine);
	}
	public String getRequestUri(boolean verbose, Object requestLine) {
		if ( getRequestUriMethod == unsetMethod ) {
			ClassMatcher cm = ReflectionUtil.findClass(requestLine.getClass(), "org.apache.http.RequestLine");
			getRequestUriMethod = ReflectionUtil.findMethod(cm.type != null ? cm.type : requestLine.getClass(), "getUri").method;
		}
		return (String)invokeMethod(verbose, getRequestUriMethod, requestLine);
	}
	
	/**
	 * The HttpResponse interface is searched in internalStateClass, not in the response's class;
	 * the response's runtime class is used only when that search finds nothing.
	 */
	public int getStatusCode(boolean verbose, Class internalStateClass, Object response) {
		if ( getStatusLineMethod == unsetMethod ) {
			ClassMatcher cm = ReflectionUtil.findClass(internalStateClass, "org.apache.http.HttpResponse");
			getStatusLineMethod = ReflectionUtil.findMethod(cm.type != null ? cm.type : response.getClass(), "getStatusLine").method;
		}
		Object statusLine = invokeMethod(verbose, getStatusLineMethod, response);
		// Returns 0 when there is no status line or getStatusCode does not yield an Integer, so 0
		// means "unknown", not a real HTTP status.
		if ( statusLine != null ) {
			if ( getStatusCodeMethod == unsetMethod ) {
				ClassMatcher cm = ReflectionUtil.findClass(statusLine.getClass(), "org.apache.http.StatusLine");
				getStatusCodeMethod = ReflectionUtil.findMethod(cm.type != null ? cm.type : statusLine.getClass(), "getStatusCode").method;
			}
			Object statusCode = invokeMethod(verbose, getStatusCodeMethod, statusLine);
			if ( statusCode instanceof Integer ) {
				return ((Integer)statusCode).intValue();
			}
		}
		return 0;
	}
	
	public Object getCurrentRequest(boolean verbose, Object handler) {
		if ( getCurrentRequestMethod == unsetMethod ) {
			// When the handler does not extend AbstractClientExchangeHandler, null is cached and
			// then passed to invokeMethod on this and later calls. The lookup is privileged
			// because getCurrentRequest need not be public.
			Class handlerType = ReflectionUtil.findClass(handler, "org.apache.http.impl.nio.client.AbstractClientExchangeHandler").type;
			if ( handlerType == null ) {
				getCurrentRequestMethod = null;
			} else {
				getCurrentRequestMethod = ReflectionUtil.findMethodPrivileged(handlerType, "getCurrentRequest").method;
			}
		}
		return invokeMethod(verbose, getCurrentRequestMethod, handler);
	}
	/**
	 * Two reflective steps: getRoute on the exchange handler, then getTargetHost on the returned
	 * route.
	 */
	public Object getHandlerTargetHost(boolean verbose, Object handler) {
		if ( getHandlerRouteMethod == unsetMethod ) {
			Class handlerType = ReflectionUtil.findClass(handler, "org.apache.http.impl.nio.client.AbstractClientExchangeHandler").type;
			if ( handlerType == null ) {
				getHandlerRouteMethod = null;
			} else {
				getHandlerRouteMethod = ReflectionUtil.findMethodPrivileged(handlerType, "getRoute").method;
			}
		}
		return extractTargetHost(verbose, invokeMethod(verbose, getHandlerRouteMethod, handler));
	}
	/**
	 * getRoute is looked up on the class of the first object passed in, and that Method is reused
	 * for all later objects.
	 */
	public Object getRouteTargetHost(boolean verbose, Object route) {
		if ( getRouteMethod == unsetMethod ) {
			getRouteMethod = ReflectionUtil.findMethodPrivileged(route.getClass(), "getRoute").method;
		}
		return extractTargetHost(verbose, invokeMethod(verbose, getRouteMethod, route));
	}
	/**
	 * Shared by both target-host paths, so getTargetHostMethod is resolved by whichever path runs
	 * first. A null route yields null without any lookup.
	 */
	private Object extractTargetHost(boolean verbose, Object routeInfo) {
		if ( routeInfo != null ) {
			if ( getTargetHostMethod == unsetMethod ) {
				ClassMatcher cm = ReflectionUtil.findClass(routeInfo, "org.apache.http.conn.routing.RouteInfo");
				getTargetHostMethod = ReflectionUtil.findMethod(cm.type != null ? cm.type : routeInfo.getClass(), "getTargetHost").method;
			}
			return invokeMethod(verbose, getTargetHostMethod, routeInfo);
		}
		return null;
	}
	
	public Object getEntity(boolean verbose, Object response) {
		if ( getEntityMethod == unsetMethod ) {
			// Unlike the request lookups, this has no runtime-class fallback: a response outside
			// HttpResponse caches null.
			Class responseType = ReflectionUtil.findClass(response, "org.apache.http.HttpResponse").type;
			if ( responseType == null ) {
				getEntityMethod = null;
			} else {
				getEntityMethod = ReflectionUtil.findMethod(responseType, "getEntity").method;
			}
		}
		return invokeMethod(verbose, getEntityMethod, response);
	}
	
	/**
	 * Method-based way to get the consumer from InternalState. getResponseConsumerByField reads
	 * the responseConsumer field directly instead.
	 */
	public Object getResponseConsumer(boolean verbose, Class internalStateClass, Object internalState) {
		if ( getResponseConsumerMethod == unsetMethod ) {
			Class stateType = ReflectionUtil.findClass(internalStateClass, "org.apache.http.impl.nio.client.InternalState").type;
			if ( stateType == null ) {
				getResponseConsumerMethod = null;
			} else {
				getResponseConsumerMethod = ReflectionUtil.findMethodPrivileged(stateType, "getResponseConsumer").method;
			}
		}
		return invokeMethod(verbose, getResponseConsumerMethod, internalState);
	}
	public Object getResponseConsumerByField(boolean verbose, Class internalStateClass, Object internalState) {
		if ( responseConsumerField == unsetField ) {
			// Resolved against internalStateClass rather than the instance's own class, and cached
			// from the first call.
			responseConsumerField = ReflectionUtil.findField(internalStateClass, "responseConsumer").field;
		}
		return getFieldValue(verbose, responseConsumerField, internalState);
	}
}
