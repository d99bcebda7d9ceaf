/*
 * Static logging front end for probes that forwards to a replaceable LogSink; the default sink
 * writes through Log. The probeDebug system property enables throwable logging in the default sink
 * for any value other than "off". When it is exactly "fail", logError and log(String) end the JVM
 * after logging.
 */
package com.torrenex.agent.base.interception2;

import com.torrenex.agent.base.util.log.Log;
import com.torrenex.agent.base.util.log.LogCategory2;

public class ProbeLogger {

	public interface LogSink {
		
		boolean isEnabled();

		void log(LogCategory2 category2, int i, String msg);

		void logError(Throwable t);
		
	}

	private static class DefaultLogSink implements LogSink {

		public void log(LogCategory2 category2, int i, String msg) {
			if (Log.isEnabled(category2, i)) {
				Log.a(msg + "\n");
			}
		}

		public void logError(Throwable t) {
			if (debugEnabled) {
				Log.logThrowable(t);
			}
		}

		public boolean isEnabled() {
			return true;
		}
		
	}

	/**
	 * The property is read once at class load, and an unset property counts as off.
	 */
	private static boolean debugEnabled = !"off".equals(System
			.getProperty("zendeno.probeDebug", "off"));
	private static boolean failFast = "fail".equals(System.getProperty("zendeno.probeDebug"));
	/**
	 * volatile so that a sink installed by setLogger is seen by every thread.
	 */
	private static volatile LogSink logger = new DefaultLogSink();

	public static void setLogger(LogSink logger) {
		ProbeLogger.logger = logger;
	}

	public static boolean isEnabled() {
		return logger.isEnabled();
	}

	public static void log(LogCategory2 category2, int i, String msg) {
		logger.log(category2, i, msg);
	}

	public static void logError(Throwable t) {
		// The sink runs first, so it gets the throwable before a fail-mode exit.
		logger.logError(t);
		if (failFast) {
			System.exit(1);
		}
	}

	public static void log(String msg) {
		// This uses the COMMON category at level 0; unlike the category overload, it can exit the
		// JVM in fail mode.
		logger.log(LogCategory2.COMMON, 0, msg);
		if (failFast) {
			System.exit(1);
		}
	}
}
