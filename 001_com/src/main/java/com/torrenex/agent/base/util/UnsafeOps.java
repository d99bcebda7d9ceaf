package com.torrenex.agent.base.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

/**
 * The operations of an Unsafe implementation that {@link UnsafeAccess} uses.
 */
public abstract class UnsafeOps {

	public abstract void putLong(long address, long x);

	public abstract Class defineClass(String name, byte[] bytes, int off, int len, ClassLoader loader, ProtectionDomain domain);

	public abstract long objectFieldOffset(Field f);

	public abstract Object getObject(Object o, long offset);

	/**
	 * Calls an Unsafe method found by reflection; what the method throws is thrown on unwrapped.
	 */
	protected static Object invoke(Method method, Object unsafe, Object... args) {
		try {
			return method.invoke(unsafe, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new IllegalStateException(cause);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
