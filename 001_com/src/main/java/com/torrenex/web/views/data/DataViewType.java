package com.torrenex.web.views.data;

/**
 * The groups of telemetry views in the view tree; the caption is the title of their overview.
 */
public enum DataViewType {
	TELEMETRIES("Telemetries"),
	CUSTOM_TELEMETRIES("Custom Telemetries");

	private final String caption;

	DataViewType(String caption) {
		this.caption = caption;
	}

	@Override
	public String toString() {
		return caption;
	}
}
