/*
 * Keeps a telemetry identifier's main and sub IDs as plain strings, so a sparkline choice can be
 * serialized and later matched against a TelemetryType.
 */
package com.torrenex.data.user.viewsettings;

import com.torrenex.data.vmdata.TelemetryIdentifier;
import com.torrenex.data.vmdata.TelemetryType;

import java.io.Serializable;
import java.util.Objects;

public class SparkLineMemento implements Serializable {
	
	private String mainId;
	private String subId;
	
	public SparkLineMemento() {
	}
	
	public SparkLineMemento(String mainId, String subId) {
		this.mainId = mainId;
		this.subId = subId;
	}
	/**
	 * Goes through the identifier constructor, so a null telemetryType throws
	 * NullPointerException.
	 */
	public SparkLineMemento(TelemetryType telemetryType) {
		this(telemetryType.getTelemetryIdentifier());
	}

	public SparkLineMemento(TelemetryIdentifier telemetryIdentifier) {
		this(telemetryIdentifier.getMainId(), telemetryIdentifier.getSubId());
	}

	public String getMainId() {
		return mainId;
	}
	
	public void setMainId(String mainId) {
		this.mainId = mainId;
	}
	
	public String getSubId() {
		return subId;
	}
	
	public void setSubId(String subId) {
		this.subId = subId;
	}
	
	public boolean matches(TelemetryType telemetryType) {
		TelemetryIdentifier telemetryIdentifier = telemetryType.getTelemetryIdentifier();
		// Objects.equals treats two nulls as equal, so a memento whose subId is null matches an
		// identifier whose sub ID is also null.
		return Objects.equals(telemetryIdentifier.getMainId(), mainId) && Objects.equals(telemetryIdentifier.getSubId(), subId);
	}
	
}
