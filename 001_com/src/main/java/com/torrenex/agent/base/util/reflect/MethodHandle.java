/*
 * Wraps a possibly null method; invoke returns its result, or null on any failure.
 */
package com.torrenex.agent.base.util.reflect;

import java.lang.reflect.Method;

public class MethodHandle {

	public final Method method;

	public MethodHandle(Method method) {
		this.method = method;
	}

	public Object invoke(Object obj, Object... args) {
		if (method != null) {
			try {
				return method.invoke(obj, args);
			} catch (Throwable e) {
				// Ignored
			}
		}
		// Also returned for void methods, so null alone does not signal failure.
		return null;
	}

}
