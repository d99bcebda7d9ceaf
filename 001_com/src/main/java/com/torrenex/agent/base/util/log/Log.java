/*
 * Static logging front end: every log overload turns its argument into text and ends in
 * ProbeLogger.log, and the COMMON level-0 shortcuts build on those overloads. Settings read once
 * from native calls at class load drive isEnabled, which the log methods themselves never consult.
 */
package com.torrenex.agent.base.util.log;

import com.torrenex.agent.base.interception2.ProbeLogger;

public class Log {

	private static final String packageName = Log.class.getPackage().getName();

	private static int levelMask;
	private static int maxLevel;

	static {
		// A throwing native call is swallowed and leaves its field, and any field not yet set, at
		// zero, so a zero maxLevel admits only levels up to zero.
		try {
			levelMask = b();
			maxLevel = c();
		} catch (Throwable e) {
			// Ignored
		}
	}

	public static native void a(String message);

	private static native int b();

	private static native int c();

	/**
	 * Return true if logging is enabled for the specified category and level.
	 */
	public static boolean isEnabled(LogCategory2 category, int level) {
		// Example: with maxLevel 2, level 3 fails; level 1 passes for COMMON, and for other
		// categories only if their mask shares a bit with levelMask.
		return level <= maxLevel && (category == LogCategory2.COMMON || (category.mask() & levelMask) > 0);
	}

	/**
	 * Log a string.
	 */
	public static void log(LogCategory2 category, int level, String message) {
		ProbeLogger.log(category, level, message);
	}

	/**
	 * Log an object.
	 */
	public static void log(LogCategory2 category, int level, Object obj) {
		// Null is logged as the text null rather than failing in toString.
		if (obj == null) {
			log(category, level, "null");
		} else {
			log(category, level, obj.toString());
		}
	}

	/**
	 * Print a stack trace.
	 */
	public static void log(LogCategory2 category, int level, Throwable throwable) {
		// One message for the throwable, then one per stack frame; causes are not logged.
		log(category, level, throwable.toString());
		for (StackTraceElement element : throwable.getStackTrace()) {
			log(category, level, element);
		}
	}

	/**
	 * Log an int.
	 */
	public static void log(LogCategory2 category, int level, int i) {
		log(category, level, String.valueOf(i));
	}

	/**
	 * Log a long.
	 */
	public static void log(LogCategory2 category, int level, long l) {
		log(category, level, String.valueOf(l));
	}

	/**
	 * Synchronized on the Log class, which keeps concurrent logWithStack calls from interleaving
	 * their frames.
	 */
	public static synchronized void logWithStack(LogCategory2 category, int level, String message) {
		log(category, level, message);
		logCallerStack(category, level);
	}

	private static void logCallerStack(LogCategory2 category, int level) {
		// Leading frames from java.lang and this package are skipped; from the first outside frame
		// on, every frame is logged.
		boolean started = false;
		for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
			if (started) {
				log(category, level, element);
			} else {
				String className = element.getClassName();
				started = !(className.startsWith("java.lang") || className.startsWith(packageName));
				if (started) {
					log(category, level, element);
				}
			}
		}
	}

	/**
	 * Log a stack trace.
	 */
	static void logCurrentStack() {
		// No frames are skipped here, unlike logCallerStack.
		for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
			logObject(element);
		}
	}

	/**
	 * Log an info string.
	 */
	public static void logInfo(String message) {
		log(LogCategory2.COMMON, 0, message);
	}

	/**
	 * Log an object.
	 */
	public static void logObject(Object obj) {
		log(LogCategory2.COMMON, 0, obj);
	}

	/**
	 * Print a stack trace.
	 */
	public static void logThrowable(Throwable throwable) {
		log(LogCategory2.COMMON, 0, throwable);
	}

	/**
	 * Log an int.
	 */
	public static void logInt(int i) {
		log(LogCategory2.COMMON, 0, i);
	}

	/**
	 * Log a long.
	 */
	public static void logLong(long l) {
		log(LogCategory2.COMMON, 0, l);
	}

	public static void logWithStackCommon(String message) {
		logWithStack(LogCategory2.COMMON, 0, message);
	}

}
