/*
 * Describes the two time settings of a Threshold: the minimum time and the inhibit-duplicate time.
 * Each constant holds a display label, a description, and getter/setter pairs for the integer
 * amount and for its TimeUnit. Form code can loop over the constants instead of repeating four
 * accessors per setting.
 */
package com.torrenex.web.config.recording.thresholds;

import com.torrenex.data.config.thresholds.Threshold;
import com.torrenex.data.config.triggers.TimeUnit;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Setter;

public enum ThresholdTimeField {

	MINIMUM(
		"Minimum time", 
		Threshold::getMinimumTime,
		Threshold::setMinimumTime, 
		Threshold::getMinimumTimeUnit, 
		Threshold::setMinimumTimeUnit, 
		"The minimum time that the threshold has to be exceeded until the threshold violation is registered."
	),
	INHIBIT_DUPLICATE(
			"Inhibit duplicate time", 
			Threshold::getInhibitDuplicateTime,
			Threshold::setInhibitDuplicateTime, 
			Threshold::getInhibitDuplicateTimeUnit, 
			Threshold::setInhibitDuplicateTimeUnit, 
			"The minimum time between two threshold violations."
	);
	
	private String label;
	/**
	 * The Integer amount has no scale of its own; the TimeUnit read through unitProvider gives it
	 * one, so the two are only meaningful together.
	 */
	private ValueProvider<Threshold, Integer> timeProvider;
	private Setter<Threshold, Integer> timeSetter;
	private ValueProvider<Threshold, TimeUnit> unitProvider;
	private Setter<Threshold, TimeUnit> unitSetter;
	private String description;
	
	
	private ThresholdTimeField(String label, ValueProvider<Threshold, Integer> timeProvider,
			Setter<Threshold, Integer> timeSetter, ValueProvider<Threshold, TimeUnit> unitProvider,
			Setter<Threshold, TimeUnit> unitSetter, String description) {
		this.label = label;
		this.timeProvider = timeProvider;
		this.timeSetter = timeSetter;
		this.unitProvider = unitProvider;
		this.unitSetter = unitSetter;
		this.description = description;
	}

	public ValueProvider<Threshold, Integer> getTimeProvider() {
		return timeProvider;
	}

	public Setter<Threshold, Integer> getTimeSetter() {
		return timeSetter;
	}

	public ValueProvider<Threshold, TimeUnit> getUnitProvider() {
		return unitProvider;
	}

	public Setter<Threshold, TimeUnit> getUnitSetter() {
		return unitSetter;
	}

	/**
	 * Keys come from the constant name, so renaming a constant changes its keys.
	 */
	public String getKey() {
		return name();
	}

	/**
	 * Appends ".unit" to the constant name, e.g. MINIMUM gives "MINIMUM.unit", which keeps the
	 * amount key and the unit key distinct.
	 */
	public String getUnitKey() {
		return name() + ".unit";
	}

	public String getDescription() {
		return description;
	}
	
	/**
	 * Returns the label, so converting a constant to a string yields "Minimum time" rather than
	 * "MINIMUM".
	 */
	@Override
	public String toString() {
		return label;
	}
	

}
