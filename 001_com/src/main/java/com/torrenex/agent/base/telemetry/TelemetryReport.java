package com.torrenex.agent.base.telemetry;

/**
 * A status change of one custom telemetry, collected for the next sample.
 */
public class TelemetryReport {
	private final String key;
	private final ScriptErrorCode status;
	private final String stackTrace;

	/**
	 * @param key the telemetry key (CustomTelemetry.joinKey)
	 * @param status the new status
	 * @param stackTrace the stack trace of the failure, or null
	 */
	public TelemetryReport(String key, ScriptErrorCode status, String stackTrace) {
		this.key = key;
		this.status = status;
		this.stackTrace = stackTrace;
	}

	public String getKey() {
		return key;
	}

	public ScriptErrorCode getStatus() {
		return status;
	}

	public String getStackTrace() {
		return stackTrace;
	}
}
