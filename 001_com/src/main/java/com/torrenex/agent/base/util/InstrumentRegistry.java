/*
 * Records, for each method name, whether register and unregister have already been passed to the
 * current Hooks. After a call returns, later calls in the same direction for that name are
 * skipped. The default hooks pass both calls to native methods and report false to both queries,
 * and setHooks can replace them at any time.
 */
package com.torrenex.agent.base.util;

import java.util.concurrent.ConcurrentHashMap;

public class InstrumentRegistry {
	/**
	 * Maps a method name to a bit set of FLAG_ADDED and FLAG_REMOVED, and a name that is absent
	 * reads as 0. Only the name is the key, so the same method name on two classes shares one
	 * entry.
	 */
	private static ConcurrentHashMap<String, Integer> counts = new ConcurrentHashMap<String, Integer>();

	private static final int FLAG_ADDED = 1;
	private static final int FLAG_REMOVED = 2;

	/**
	 * volatile, so a replacement made by setHooks is seen by readers that take no lock, such as
	 * isEnabled.
	 */
	private static volatile Hooks hooks = new DefaultHooks();

	public static interface Hooks {
		void register(final Class clazz, final String methodName);

		void unregister(final Class clazz, final String methodName);

		boolean isInstrumentable(final Object obj, final ClassLoader classLoader);

		boolean isEnabled();

	}

	private static class DefaultHooks implements Hooks {
		public void register(final Class clazz, final String methodName) {
			e(clazz, methodName);
		}

		public void unregister(final Class clazz, final String methodName) {
			f(clazz, methodName);
		}

		public boolean isInstrumentable(final Object obj, final ClassLoader classLoader) {
			return false;
		}

		public boolean isEnabled() {
			return false;
		}
	}

	public static void setHooks(final Hooks value) {
		hooks = value;
	}

	public static synchronized void register(final Class clazz, final String methodName) {
		// The read and the later put run under the class lock, so the hook is called at most once
		// for the same name.
		final int flags = getFlags(methodName);
		// The two flags are independent. After both register and unregister have run, the value is
		// 3 and neither hook is called again, so a name cannot be registered a second time after
		// it is removed.
		if ((flags & FLAG_ADDED) == 0) {
			hooks.register(clazz, methodName);
			counts.put(methodName, flags | FLAG_ADDED);
		}
	}

	public static synchronized void unregister(final Class clazz, final String methodName) {
		final int flags = getFlags(methodName);
		if ((flags & FLAG_REMOVED) == 0) {
			hooks.unregister(clazz, methodName);
			counts.put(methodName, flags | FLAG_REMOVED);
		}
	}

	private static int getFlags(final String methodName) {
		final Integer val = counts.get(methodName);
		return (val == null) ? 0 : val.intValue();
	}

	private static native void e(final Class clazz, final String methodName);

	private static native void f(final Class clazz, final String methodName);

	public static boolean isEnabled() {
		return hooks.isEnabled();
	}
}
