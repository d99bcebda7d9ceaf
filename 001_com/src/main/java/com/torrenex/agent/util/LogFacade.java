package com.torrenex.agent.util;

import com.torrenex.agent.base.util.log.LogCategory2;

/**
 * Simple logging facade to the torrenex agent log.
 * <p>
 * The following configuration properties modify the global behaviour of the logging facility:
 * <ul>
 * <li><b>logEnabled</b> whether the logging is enabled at all, default is <code>true</code></li>
 * <li><b>log</b>[category] specifies the default log level for the given category (replace with actual value of
 * {@link LogCategory2}), default is <code>0</code></li>
 * </ul>
 * </p>
 * 
 */
public class LogFacade {
	/**
	 * Read once when the class is loaded, so changing the system property later has no effect.
	 */
	private static final boolean failOnLog = Boolean.getBoolean("torrenex.int.failOnLog");

	/**
	 * Checks whether the log for the given category and level is enabled, avoiding to compute the logged information if
	 * it is useless.
	 * 
	 * @param category the category of the log
	 * @param level the level
	 * @return <code>true</code> if the log is enabled, <code>false</code> otherwise
	 */
	public static boolean isEnabled(LogCategory2 category, int level) {
		return LogWriter.isEnabled(category, level);
	}

	/**
	 * Logs the message after formatting it with the given log category and level.
	 * 
	 * @param category the log category
	 * @param threshold the log level
	 * @param elapsed whether to prefix the line with the current date
	 * @param message the log message
	 * @param parameter the format parameter
	 */
	public static void log(LogCategory2 category, int threshold, boolean elapsed, String message, Object parameter) {
		if (LogWriter.isEnabled(category, threshold)) {
			LogWriter.writeFormatted(category, elapsed, message, parameter);
			// Called only after the message has been written, so the level 0 entry reaches the log
			// before the VM exits.
			exitOnFailure(threshold);
		}
	}

	/**
	 * Logs the message after formatting it with the given log category and level.
	 * 
	 * @param category the log category
	 * @param threshold the log level
	 * @param elapsed whether to prefix the line with the current date
	 * @param message the log message
	 * @param parameter0 the first format parameter
	 * @param parameter1 the second format parameter
	 */
	public static void log(LogCategory2 category, int threshold, boolean elapsed, String message, Object parameter0, Object parameter1) {
		if (LogWriter.isEnabled(category, threshold)) {
			LogWriter.writeFormatted(category, elapsed, message, parameter0, parameter1);
			exitOnFailure(threshold);
		}
	}

	/**
	 * Logs the message after formatting it with the given log category and level.
	 * 
	 * @param category the log category
	 * @param threshold the log level
	 * @param elapsed whether to prefix the line with the current date
	 * @param message the log message
	 * @param parameter0 the first format parameter
	 * @param parameter1 the second format parameter
	 * @param parameter2 the third format parameter
	 */
	public static void log(LogCategory2 category, int threshold, boolean elapsed, String message, Object parameter0, Object parameter1, Object parameter2) {
		if (LogWriter.isEnabled(category, threshold)) {
			LogWriter.writeFormatted(category, elapsed, message, parameter0, parameter1, parameter2);
			exitOnFailure(threshold);
		}
	}

	/**
	 * Logs the message after formatting it with the given log category and level.
	 * 
	 * @param category the log category
	 * @param threshold the log level
	 * @param elapsed whether to prefix the line with the current date
	 * @param message the log message
	 * @param parameter0 the first format parameter
	 * @param parameter1 the second format parameter
	 * @param parameter2 the third format parameter
	 * @param parameter3 the fourth format parameter
	 */
	public static void log(LogCategory2 category, int threshold, boolean elapsed, String message, Object parameter0, Object parameter1, Object parameter2, Object parameter3) {
		if (LogWriter.isEnabled(category, threshold)) {
			LogWriter.writeFormatted(category, elapsed, message, parameter0, parameter1, parameter2, parameter3);
			exitOnFailure(threshold);
		}
	}

	/**
	 * Logs the message after formatting it with the given log category and level.
	 * 
	 * @param category the log category
	 * @param threshold the log level
	 * @param elapsed whether to prefix the line with the current date
	 * @param message the log message
	 * @param parameter0 the first format parameter
	 * @param parameter1 the second format parameter
	 * @param parameter2 the third format parameter
	 * @param parameter3 the fourth format parameter
	 * @param parameter4 the fifth format parameter
	 */
	public static void log(LogCategory2 category, int threshold, boolean elapsed, String message, Object parameter0, Object parameter1, Object parameter2, Object parameter3, Object parameter4) {
		if (LogWriter.isEnabled(category, threshold)) {
			LogWriter.writeFormatted(category, elapsed, message, parameter0, parameter1, parameter2, parameter3, parameter4);
			exitOnFailure(threshold);
		}
	}

	/**
	 * Logs the message after formatting it with the given log category and level.
	 * 
	 * @param category the log category
	 * @param threshold the log level
	 * @param elapsed whether to prefix the line with the current date
	 * @param message the log message
	 * @param parameters the format parameters
	 */
	public static void log(LogCategory2 category, int threshold, boolean elapsed, String message, Object... parameters) {
		if (LogWriter.isEnabled(category, threshold)) {
			LogWriter.writeFormatted(category, elapsed, message, parameters);
			exitOnFailure(threshold);
		}
	}

	/**
	 * Logs the message with the given category and log level.
	 * 
	 * @param category the log category
	 * @param threshold the log level
	 * @param elapsed whether to prefix the line with the current date
	 * @param message the log message
	 */
	public static void log(LogCategory2 category, int threshold, boolean elapsed, Object message) {
		if (LogWriter.isEnabled(category, threshold)) {
			LogWriter.write(category, elapsed, String.valueOf(message));
			exitOnFailure(threshold);
		}
	}

	/**
	 * Logs the given throwable with the given category and level.
	 * 
	 * @param category the log category
	 * @param threshold the log level
	 * @param elapsed whether to prefix the lines with the current date
	 * @param throwable the throwable to log
	 */
	public static void log(LogCategory2 category, int threshold, boolean elapsed, Throwable throwable) {
		if (LogWriter.isEnabled(category, threshold)) {
			LogWriter.write(category, elapsed, throwable.toString());
			logStackTrace(category, elapsed, throwable.getStackTrace());
			// Follows the whole cause chain, printing a separator and stack trace for each cause
			// but not the cause's own message.
			while (throwable != null) {
				throwable = throwable.getCause();
				if (throwable != null) {
					LogWriter.write(category, elapsed, "caused by:");
					logStackTrace(category, elapsed, throwable.getStackTrace());
				}
			}
			exitOnFailure(threshold);
		}
	}

	/**
	 * Logs an exception with an additional message.
	 * 
	 * @param category the log category
	 * @param threshold the log level
	 * @param elapsed whether to prefix the lines with the current date
	 * @param message the log message
	 * @param throwable the exception to log
	 */
	public static void log(LogCategory2 category, int threshold, boolean elapsed, String message, Throwable throwable) {
		if (LogWriter.isEnabled(category, threshold)) {
			LogWriter.write(category, elapsed, message);
			LogWriter.write(category, elapsed, throwable.toString());
			// Unlike the throwable-only overload, this one logs just the top-level throwable and
			// none of its causes.
			logStackTrace(category, elapsed, throwable.getStackTrace());
			exitOnFailure(threshold);
		}
	}

	/**
	 * Logs just the given message with the given category and level and appends the current thread's stack trace.
	 * 
	 * @param category the log category
	 * @param threshold the log level
	 * @param elapsed whether to prefix the lines with the current date
	 * @param message the message to log
	 */
	public static void log(LogCategory2 category, int threshold, boolean elapsed, String message) {
		if (LogWriter.isEnabled(category, threshold)) {
			LogWriter.write(category, elapsed, message);
			// The current thread's stack is logged, so this overload is costly even for short
			// messages.
			logStackTrace(category, elapsed, Thread.currentThread().getStackTrace());
			exitOnFailure(threshold);
		}
	}

	/**
	 * Logs just the given message with the given category and level, without a stack trace.
	 * 
	 * @param category the log category
	 * @param threshold the log level
	 * @param elapsed whether to prefix the line with the current date
	 * @param message the message to log
	 */
	public static void logMessage(LogCategory2 category, int threshold, boolean elapsed, String message) {
		if (LogWriter.isEnabled(category, threshold)) {
			LogWriter.write(category, elapsed, message);
			exitOnFailure(threshold);
		}
	}

	/**
	 * Logs all stack trace elements with the given category.
	 * 
	 * @param category the log category
	 * @param elapsed whether to prefix the lines with the current date
	 * @param trace the trace to log
	 */
	protected static void logStackTrace(LogCategory2 category, boolean elapsed, StackTraceElement[] trace) {
		for (StackTraceElement stackTraceElement : trace) {
			LogWriter.write(category, elapsed, stackTraceElement.toString());
		}
	}

	/**
	 * Exits the VM after a failure if requested by the <code>torrenex.int.failOnLog</code> property.
	 * 
	 * @param threshold the level of the log
	 */
	private static void exitOnFailure(int threshold) {
		// Only level 0 entries, the most severe, end the VM, and only when the system property is
		// set.
		if (threshold == 0 && failOnLog) {
			System.exit(1);
		}
	}
}
