/*
 * Names a threshold by the persistent telemetry it is attached to plus an optional custom name.
 * Custom names pass through setCustomName, which stores an empty name as null, so "" and null
 * match in equals and hashCode. Equality and hashing use both fields and tolerate nulls. compareTo
 * ranks by telemetry first and uses the custom name only to break ties, passing the other
 * identifier before this one, as TelemetryIdentifier does.
 */
package com.torrenex.data.vmdata;

import com.torrenex.agent.config.base.BeanConstructor;
import com.torrenex.agent.util.ClassNames;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class ThresholdIdentifier implements Serializable, Comparable<ThresholdIdentifier> {
	/**
	 * The telemetry to which this threshold is attached.
	 */
	private PersistentTelemetryIdentifier telemetryIdentifier;
	/**
	 * Custom name of the threshold. May be <code>null</code>.
	 */
	private String customName;


	/**
	 * Construct-for-deserialization
	 */
	@BeanConstructor
	public ThresholdIdentifier() {
	}


	public ThresholdIdentifier(PersistentTelemetryIdentifier telemetryIdentifier, String customName) {
		this.telemetryIdentifier = telemetryIdentifier;
		// Going through the setter stores an empty name as null.
		setCustomName(customName);
	}


	/**
	 * The custom name is left null here.
	 */
	public ThresholdIdentifier(PersistentTelemetryIdentifier telemetryIdentifier) {
		this.telemetryIdentifier = telemetryIdentifier;
	}


	public void setCustomName(String customName) {
		// Example: "" and null are both stored as null, while "high" is kept as is.
		this.customName = customName == null || customName.isEmpty() ? null : customName;
	}


	public PersistentTelemetryIdentifier getTelemetryIdentifier() {
		return telemetryIdentifier;
	}


	public void setTelemetryIdentifier(PersistentTelemetryIdentifier telemetryIdentifier) {
		this.telemetryIdentifier = telemetryIdentifier;
	}


	public String getCustomName() {
		return customName;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// The exact class is compared, so an instance of a subclass never equals an instance of
		// this class.
		if (o == null || getClass() != o.getClass())
			return false;

		ThresholdIdentifier that = (ThresholdIdentifier)o;

		if (!Objects.equals(this.customName, that.customName))
			return false;
		if (!Objects.equals(this.telemetryIdentifier, that.telemetryIdentifier))
			return false;

		return true;
	}


	@Override
	public int hashCode() {
		int result = telemetryIdentifier != null ? telemetryIdentifier.hashCode() : 0;
		// Each null field contributes 0, and the telemetry hash is multiplied by 31 before the
		// name hash is added.
		result = 31 * result + (customName != null ? customName.hashCode() : 0);
		return result;
	}


	@Override
	public int compareTo(@NotNull ThresholdIdentifier o) {
		// The other identifier goes first, reversing the order of each comparison.
		int r = ClassNames.compareNullSafe(o.getTelemetryIdentifier(), getTelemetryIdentifier());
		if (r == 0) {
			r = ClassNames.compareNullSafe(o.getCustomName(), getCustomName());
		}
		return r;
	}


	@Override
	public String toString() {
		return "ThresholdIdentifier{" + "telemetryIdentifier=" + telemetryIdentifier + ", customName='" + customName
				+ '\'' + '}';
	}
}
