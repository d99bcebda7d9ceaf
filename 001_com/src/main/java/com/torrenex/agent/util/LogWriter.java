package com.torrenex.agent.util;

import com.torrenex.agent.AgentConfig;
import com.torrenex.agent.AgentConstants;
import com.torrenex.agent.base.util.log.LogCategory2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.IllegalFormatException;

/**
 * Logging proxy to ease the debug of the agent itself. Output goes to the agent logfile.
 * 
 */
public class LogWriter {
	/**
	 * When logging is off, the write methods return immediately, but isEnabled still reports
	 * according to the level thresholds.
	 */
	private static boolean enabled = AgentConfig.getBoolean("logEnabled", true);
	private static PrintWriter writer;
	private static final EnumMap<LogCategory2, Integer> levelThresholds = new EnumMap<LogCategory2, Integer>(
			LogCategory2.class);

	private static File logFile;

	static {
		// the log file is set by initLogFile(String) or setLogFile(File),
		// only the levels are read here.
		for (LogCategory2 cat : LogCategory2.values()) {
			// Every category gets a threshold with default 0, so the map lookup in isEnabled never
			// returns null for an enum value.
			Integer lvl = AgentConfig.getInt("log" + cat.getName(), 0);
			levelThresholds.put(cat, lvl);
		}
	}

	/**
	 * Configures the log file and creates its parent directories.
	 * 
	 * @param processID the name of the log file without extension, used when no log file is configured
	 */
	public static void initLogFile(String processID) {
		String logFileName = AgentConfig.getProperty("logFile");
		if (logFileName != null) {
			logFile = new File(logFileName).getAbsoluteFile();
		}
		else {
			File logDir = new File(AgentConstants.getDataDirectory(), "log");
			logFile = new File(logDir, processID + ".log");
		}
		logFile.getParentFile().mkdirs();
	}

	/**
	 * Retrieves the current agent log file.
	 * 
	 * @return the log file
	 */
	public static File getLogFile() {
		return logFile;
	}

	/**
	 * Sets the log file.
	 * 
	 * @param logFile the file to log to
	 */
	public static synchronized void setLogFile(File logFile) {
		LogWriter.logFile = logFile;
	}

	/**
	 * Checks whether the given log category and level is enabled.
	 * <p>
	 * It is advisable to invoke this method before the actual log call to avoid building the string to be logged. This
	 * way, disabled logging consumes almost no resources.
	 * </p>
	 * 
	 * @param category the log category to check
	 * @param lvl the log level
	 * @return <code>true</code> if the given log category and level is enabled
	 */
	public static boolean isEnabled(LogCategory2 category, int lvl) {
		// Lower numbers mean more important messages; a message is written when its level is at
		// most the category threshold.
		return lvl <= levelThresholds.get(category);
	}

	/**
	 * Writes the given message as a line to the log file, prefixed with the category.
	 * 
	 * @param category the log category
	 * @param elapsed whether to prefix the message with the current date
	 * @param message the message to write
	 */
	public static synchronized void write(LogCategory2 category, boolean elapsed, String message) {
		if (!enabled) {
			return;
		}
		try {
			if (writer == null) {
				// The file is opened on first write, so initLogFile or setLogFile must run before
				// any message is logged, and it is truncated rather than appended to.
				writer = new PrintWriter(new BufferedOutputStream(new FileOutputStream(logFile)), true);
			}
			writer.print(category);

			if (elapsed) {
				writer.print('[');
				writer.print(new Date());
				writer.print("] ");
			}
			writer.println(message);
		}
		catch (Throwable th) {
			// When the file cannot be written, the message is sent to standard error so it is not
			// lost.
			System.err.println(message);
			th.printStackTrace();
		}
	}

	/**
	 * Writes the given format string with the parameters to the log file, prefixed with the category, using
	 * {@link PrintWriter#printf(String, Object...)}.
	 * 
	 * @param category the log category
	 * @param elapsed whether to prefix the message with the current date
	 * @param format the format string to use
	 * @param parameters the parameters to the format.
	 */
	public static synchronized void writeFormatted(LogCategory2 category, boolean elapsed, String format, Object... parameters) {
		if (!enabled) {
			return;
		}
		try {
			if (writer == null) {
				writer = new PrintWriter(new BufferedOutputStream(new FileOutputStream(logFile)), true);
			}
			writer.print(category);

			if (elapsed) {
				writer.print('[');
				writer.print(new Date());
				writer.print("] ");
			}
			try {
				// printf adds no line separator, so a format string must end in %n to finish its
				// line.
				writer.printf(format, parameters);
			}
			catch (IllegalFormatException ex) {
				// On a malformed format the exception, raw format and parameters are written
				// instead, so the entry is not lost.
				writer.println(ex);
				writer.print(format);
				writer.println(Arrays.toString(parameters));
			}
		}
		catch (Throwable th) {
			th.printStackTrace();
		}
	}
}
