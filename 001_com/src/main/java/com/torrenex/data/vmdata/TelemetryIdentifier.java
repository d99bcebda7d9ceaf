/*
 * Identifies a telemetry by a main id and a sub id, and caches their concatenation as the combined
 * id used by equality, hashing, ordering and toString. The constructor builds the cache at once;
 * the setters clear it so the next getCombinedId rebuilds it. Only the concatenation is compared,
 * so ("ab", "c") equals ("a", "bc").
 */
package com.torrenex.data.vmdata;

import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.base.BeanConstructor;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Identifies a telemetry type, covering also custom telemetries.
 */
public class TelemetryIdentifier implements Serializable, Comparable<TelemetryIdentifier> {
	// Main type
	private String mainId;
	// Sub type
	private String subId;
	// Combined type (main + sub)
	private String combinedId;


	/**
	 * Construct-for-deserialization
	 */
	@BeanConstructor
	public TelemetryIdentifier() {
		// nop
	}


	public TelemetryIdentifier(String mainId, String subId) {
		this.mainId = mainId;
		// A null sub id is stored as "", so ("cpu", null) combines to "cpu" rather than "cpunull".
		if (subId == null) {
			this.subId = "";
		} else {
			this.subId = subId;
		}
		buildCombinedId();
	}


	public String getMainId() {
		return mainId;
	}


	@BeanAccessor
	public void setMainId(String mainId) {
		// Clearing the cache makes the next getCombinedId rebuild from the new value.
		combinedId = null;
		this.mainId = mainId;
	}


	public String getSubId() {
		return subId;
	}


	@BeanAccessor
	public void setSubId(String subId) {
		combinedId = null;
		this.subId = subId;
	}


	public String getCombinedId() {
		buildCombinedId();
		return combinedId;
	}


	private void buildCombinedId() {
		// Rebuilds only when the cache is empty, as after a setter or the no-arg constructor.
		if (combinedId == null) {
			this.combinedId = mainId + this.subId;
		}

	}


	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof TelemetryIdentifier)) {
			return false;
		}

		TelemetryIdentifier that = (TelemetryIdentifier)o;

		if (!getCombinedId().equals(that.getCombinedId())) {
			return false;
		}

		return true;
	}


	@Override
	public int hashCode() {
		return getCombinedId().hashCode();
	}


	@Override
	public String toString() {
		return getCombinedId();
	}
	
	
	@Override
	public int compareTo(@NotNull TelemetryIdentifier o) {
		// The argument is compared to this, so sorting orders by combined id in descending string
		// order.
		return o.getCombinedId().compareTo(getCombinedId());
	}
}
