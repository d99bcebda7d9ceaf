package com.torrenex.agent.base.telemetry;

import java.util.ArrayList;
import java.util.List;

/**
 * Superclass for script and mbean telemetries. Keeps track of telemetry problems.
 * Must be thread safe.
 */
public abstract class CustomTelemetry {

	/**
	 * Whether debugging is turned on. This will print stack traces in the case
	 * of script exceptions.
	 */
	protected final static boolean DEBUG = Boolean.getBoolean("zendeno.debugTelemetries");

	/**
	 * Joins the telemetry name and the line name.
	 * @param telemetryName a telemetry name
	 * @param lineName a line name
	 * @return the joined string
	 */
	public static String joinKey(String telemetryName, String lineName) {
		// The parts are joined with a tab, so "Memory" and "Old Gen" give the key "Memory\tOld
		// Gen".
		return telemetryName + '\t' + lineName;
	}

	private final String telemetryName;
	private final String lineName;

	private ScriptErrorCode status = ScriptErrorCode.NONE;
	/** The stacktrace from the last exception (if any) */
	private String stackTrace;
	/**
	 * True means the current status has already been handed to collect(), and false means a
	 * report is pending. Starting at true keeps the initial NONE status from ever
	 * being reported.
	 */
	private boolean reported = true;

	/**
	 * Constructor.
	 * @param telemetryName the name of the telemetry group
	 * @param lineName the name of the telemetry line
	 */
	public CustomTelemetry(String telemetryName, String lineName) {
		this.telemetryName = telemetryName;
		this.lineName = lineName;
	}

	/**
	 * Returns the joined telemetry/line name.
	 */
	public String getKey() {
		return joinKey(telemetryName, lineName);
	}

	/**
	 * Samples the telemetry and returns the measured value, or MIN_VALUE if
	 * an exception has occured.
	 * @return the measured value
	 */
	public abstract long sample();

	/**
	 * Sets the status of the telemetry sampling and the exception, if 
	 * applicable.
	 * @param errorStatus error status
	 * @param exception exception or null
	 */
	public synchronized void setStatus(ScriptErrorCode errorStatus, Throwable exception) {
		// Only a transition queues a report. Repeating the same status does nothing, so the stack
		// trace stays the one from the first exception with that status.
		if (errorStatus != status) {
			reported = false;
			status = errorStatus;
			if (exception != null) {
				StringBuilder stackTraceBuilder = new StringBuilder(exception.toString());
				for (StackTraceElement stackTraceElement : exception.getStackTrace()) {
					stackTraceBuilder.append('\n').append(stackTraceElement);
				}
				stackTrace = stackTraceBuilder.toString();
			} else {
				stackTrace = null;
			}
		}
	}

	/**
	 * Marks this telemetry to be eligible for reporting in the next 
	 * sampling if it currently has an error status.
	 */
	public synchronized void markChanged() {
		// Telemetries in the NONE state stay quiet, so a reset only resends error states.
		if (status != ScriptErrorCode.NONE) {
			reported = false;
		}
	}

	/**
	 * Collects the current status. If the current status is different
	 * from what was reported before, it is added to the list.
	 * @param reports the list from previous collect() calls, or
	 *        <i>null</i> if there are no reports so far
	 * @return the new list
	 */
	public synchronized List<TelemetryReport> collect(List<TelemetryReport> reports) {
		// Setting reported here means each status transition is reported once. The list is created
		// lazily, so it stays null while nothing is pending.
		if (!reported && status != null) {
			reported = true;
			if (reports == null) {
				reports = new ArrayList<TelemetryReport>();
			}
			reports.add(new TelemetryReport(getKey(), status, stackTrace));
		}
		return reports;
	}

	@Override
	public String toString() {
		return "CustomTelemetry{" + 
			"telemetryName='" + telemetryName + '\'' + 
			", lineName='" + lineName + '\'' + 
			'}';
	}

}
