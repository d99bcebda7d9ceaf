/*
 * Gives the unit and integer scale of a timeline's values.
 */
package com.torrenex.data.vmdata;

import com.torrenex.agent.config.telemetry.TelemetryUnit;

public interface TimeLineValueType {
	TelemetryUnit getTelemetryUnit();
	int getTelemetryScale();
}
