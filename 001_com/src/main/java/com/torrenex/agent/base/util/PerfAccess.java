/*
 * Reaches the JVM's internal Perf object by reflection and creates string counters through it. The
 * sun.misc class is tried first and the jdk.internal class second. The Perf instance and the
 * createString Method are looked up on first use and cached in static fields, and a lookup failure
 * marks the class unavailable for good.
 */
package com.torrenex.agent.base.util;

import com.torrenex.agent.base.util.reflect.ReflectionUtil;

import java.lang.reflect.Method;

public class PerfAccess {
	private static Object perf;
	private static Method createStringMethod;
	private static boolean unavailable;

	public static final int DEFAULT_VALUE_LENGTH = 5;

	/**
	 * Synchronized, so the lookup runs once. The first failure sets unavailable and rethrows the
	 * original Throwable; later calls skip the lookup and return false instead of throwing.
	 */
	private static synchronized boolean ensureInitialized() throws Throwable {
		if ((perf == null) && (!unavailable)) {
			try {
				Class clazz;
				try {
					clazz = Class.forName("sun.misc.Perf");
				} catch (final Throwable t) {
					clazz = Class.forName("jdk.internal.perf.Perf");
				}

				final Method getPerfMethod = clazz.getMethod("getPerf");
				ReflectionUtil.makeAccessible(getPerfMethod);
				perf = getPerfMethod.invoke(null);

				createStringMethod = clazz.getMethod("createString", String.class, Integer.TYPE, Integer.TYPE, String.class,
						Integer.TYPE);
				ReflectionUtil.makeAccessible(createStringMethod);
			} catch (final Throwable t) {
				unavailable = true;
				throw t;
			}
		}
		return !unavailable;
	}

	/**
	 * After an earlier failed initialization this throws a RuntimeException, while on the first
	 * failing call the lookup error itself propagates. An exception raised inside createString
	 * arrives wrapped in an InvocationTargetException.
	 */
	public static Object createString(final String name, final int variability, final int units, final String initialValue,
			final int maxLength) throws Throwable {
		if (ensureInitialized()) {
			return createStringMethod.invoke(perf, name, variability, units, initialValue, maxLength);
		} else {
			throw new RuntimeException("Perf could not be initialized");
		}
	}

	/**
	 * Uses the initial value's length() as the maximum length, so a counter made with "abc" gets
	 * 3. A null initialValue throws NullPointerException here.
	 */
	public static Object createString(final String name, final int variability, final int units, final String initialValue)
			throws Throwable {
		return createString(name, variability, units, initialValue, initialValue.length());
	}
}
