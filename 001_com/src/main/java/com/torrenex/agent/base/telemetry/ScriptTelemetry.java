package com.torrenex.agent.base.telemetry;

import com.torrenex.agent.base.ScriptContextStore;
import com.torrenex.agent.base.callback.LongMeasurer;

/**
 * A telemetry derived from a user script.
 */
public class ScriptTelemetry extends CustomTelemetry {

	private final LongMeasurer script;

	/**
	 * Constructor.
	 * @param telemetryName the name of the telemetry group
	 * @param lineName the name of the telemetry line
	 * @param script the script instance
	 */
	public ScriptTelemetry(String telemetryName, String lineName, LongMeasurer script) {
		super(telemetryName, lineName);
		this.script = script;
	}

	/**
	 * Samples the telemetry and returns the value, or MIN_VALUE if
	 * an exception has occured.
	 * @return the measured value
	 */
	@Override
	public long sample() {
		try {
			// The script result is passed on unscaled, unlike mbean values. A script that returns
			// Long.MIN_VALUE cannot be told apart from a failure.
			long result = script.measure(ScriptContextStore.getInstance());
			setStatus(ScriptErrorCode.NONE, null);
			return result;
		} catch (Throwable e) {
			setStatus(ScriptErrorCode.SCRIPT_EXCEPTION, e);
			if (DEBUG) {
				e.printStackTrace();
			}
			return Long.MIN_VALUE;
		}
	}

}
