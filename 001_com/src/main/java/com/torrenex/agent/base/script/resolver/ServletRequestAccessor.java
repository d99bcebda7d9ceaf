/*
 * Reads servlet request values through reflection against a request interface that a subclass
 * supplies through loadRequestClass, so one implementation serves both the javax and Jakarta APIs,
 * told apart by isJakarta. The constructor looks up all five methods once. If loading or any
 * lookup fails, complete stays false, and every getter then returns its default without invoking
 * anything. Getters take the request object and catch invocation failures; some report them to
 * ErrorReporter and others drop them.
 */
package com.torrenex.agent.base.script.resolver;

import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.util.reflect.ReflectionUtil;
import com.torrenex.agent.base.util.reflect.ReflectiveLookup;

import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ServletRequestAccessor {

	private final Class httpServletRequestClass;
	private final Method getServletPath;
	private final Method getRequestURI;
	private final Method getQueryString;
	private final Method getHeader;
	private final Method getMethod;

	private final boolean complete;

	/**
	 * loadRequestClass is called during superclass construction, before any subclass field
	 * initializers have run. The lookups use locals so that each final field is assigned exactly
	 * once, whatever fails.
	 */
	public ServletRequestAccessor() {
		Class httpServletRequestClass = null;
		Method getServletPath = null;
		Method getRequestURI = null;
		Method getQueryString = null;
		Method getHeader = null;
		Method getMethod = null;
		boolean complete = false;
		try {
			httpServletRequestClass = loadRequestClass();
			getServletPath = ReflectionUtil.findMethod(httpServletRequestClass, "getServletPath").method;
			getRequestURI = ReflectionUtil.findMethod(httpServletRequestClass, "getRequestURI").method;
			getQueryString = ReflectionUtil.findMethod(httpServletRequestClass, "getQueryString").method;
			getHeader = ReflectionUtil.findMethod(httpServletRequestClass, "getHeader", String.class).method;
			getMethod = ReflectionUtil.findMethod(httpServletRequestClass, "getMethod").method;
			// Reached only if the class and all five methods were found.
			complete = true;
		} catch (Throwable t) {
			ErrorReporter.handleError(t);
		}
		this.httpServletRequestClass = httpServletRequestClass;
		this.getServletPath = getServletPath;
		this.getRequestURI = getRequestURI;
		this.getQueryString = getQueryString;
		this.getHeader = getHeader;
		this.getMethod = getMethod;
		this.complete = complete;
	}

	@NotNull
	protected abstract Class loadRequestClass() throws ClassNotFoundException;

	public abstract boolean isJakarta();

	@Nullable
	public String getQueryString(Object servletRequest) {
		String queryString = null;
		if (complete) {
			try {
				queryString = (String) getQueryString.invoke(servletRequest, ReflectiveLookup.NO_ARGS);
			} catch (Throwable t) {
				// Failures are reported here, unlike getHeader and getRequestURI, which drop them
				// silently.
				ErrorReporter.handleError(t);
			}
		}
		return queryString;
	}

	@Nullable
	public String getHeader(Object servletRequest, Object[] args) {
		String header = null;
		if (complete) {
			try {
				header = (String) getHeader.invoke(servletRequest, args);
			} catch (Throwable t) {
			}
		}
		return header;
	}

	@Nullable
	public String getServletPath(Object servletRequest) {
		String servletPath = null;
		if (complete) {
			try {
				servletPath = (String) getServletPath.invoke(servletRequest, ReflectiveLookup.NO_ARGS);
			} catch (Throwable t) {
				ErrorReporter.handleError(t);
			}
		}
		return servletPath;
	}

	@Nullable
	public String getRequestURI(Object servletRequest) {
		String uri = null;
		if (complete) {
			try {
				uri = (String) getRequestURI.invoke(servletRequest, ReflectiveLookup.NO_ARGS);
			} catch (Throwable t) {
			}
		}
		return uri;
	}

	public String getMethod(Object servletRequest) {
		// Defaults to "GET" when the lookups failed or invocation throws; a null returned by the
		// request itself is passed through.
		String method = "GET";
		if (complete) {
			try {
				method = (String) getMethod.invoke(servletRequest, ReflectiveLookup.NO_ARGS);
			} catch (Throwable t) {
			}
		}
		return method;
	}

	/**
	 * Null when loadRequestClass failed.
	 */
	public Class<?> getHttpServletRequestClass() {
		return httpServletRequestClass;
	}

	public boolean isComplete() {
		return complete;
	}
}
