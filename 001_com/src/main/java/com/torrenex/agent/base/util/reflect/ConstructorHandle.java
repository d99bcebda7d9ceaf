/*
 * Wraps a possibly null constructor so callers get an instance or null, never an exception.
 */
package com.torrenex.agent.base.util.reflect;

import java.lang.reflect.Constructor;

public class ConstructorHandle {

	public final Constructor constructor;

	public ConstructorHandle(Constructor constructor) {
		this.constructor = constructor;
	}

	public Object newInstance(Object... args) {
		if (constructor != null) {
			try {
				return constructor.newInstance(args);
			} catch (Throwable e) {
				// Ignored
			}
		}
		// Reached when the constructor is null or newInstance throws for any reason.
		return null;
	}

}
