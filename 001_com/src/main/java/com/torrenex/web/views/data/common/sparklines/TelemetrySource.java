package com.torrenex.web.views.data.common.sparklines;

import com.torrenex.data.vmdata.TelemetryType;

import java.util.List;

/**
 * A view that shows a chosen list of telemetries as sparklines; the select dialog edits it.
 */
public interface TelemetrySource {

	List<TelemetryType> getSelected();

	void setSelected(List<TelemetryType> types);

	/**
	 * What the view calls one shown telemetry, such as "column".
	 */
	String getTypeName(boolean plural);
}
