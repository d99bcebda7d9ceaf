package com.torrenex.web.views.data.common.sparklines;

import com.torrenex.agent.config.base.AbstractBean;
import com.torrenex.data.vmdata.TelemetryType;

/**
 * One chosen telemetry as a row of the sparkline selector.
 */
public class SparklineWrapper extends AbstractBean {

	private final TelemetryType type;

	public SparklineWrapper(TelemetryType type) {
		this.type = type;
	}

	public TelemetryType getType() {
		return type;
	}

	public String getName() {
		return type.getName();
	}

	/**
	 * Rows are not stored, so they have no id.
	 */
	@Override
	public Long getId() {
		return null;
	}
}
