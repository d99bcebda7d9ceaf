/*
 * Two constants that each bundle a caption, a description and method references for one side of a
 * Threshold: its enabled flag and its value. UI code can then handle both bounds through one code
 * path. The unit level has no provider pair; each constant overrides it against its own Threshold
 * getters and setters.
 */
package com.torrenex.web.config.recording.thresholds;

import com.torrenex.data.config.thresholds.Threshold;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Setter;

public enum ThresholdBound {
    LOWER_BOUND(
	    "Lower bound",
	    Threshold::isLowerBoundEnabled,
	    Threshold::setLowerBoundEnabled,
	    Threshold::getLowerBound,
	    Threshold::setLowerBound,
	    "The value below which the threshold violation is registered.") {
	@Override
	public boolean isEnabled(Threshold threshold) {
	    return threshold.isLowerBoundEnabled();
	};

	@Override
	public int getUnitLevel(Threshold threshold) {
	    return threshold.getLowerBoundUnitLevel();
	};

	@Override
	public void setUnitLevel(int unitLevel, Threshold threshold) {
	    threshold.setLowerBoundUnitLevel(unitLevel);
	};

    },
    UPPER_BOUND("Upper bound",
	    Threshold::isUpperBoundEnabled,
	    Threshold::setUpperBoundEnabled,
	    Threshold::getUpperBound,
	    Threshold::setUpperBound,
	    "The value above which the threshold violation is registered.") {
	@Override
	public boolean isEnabled(Threshold threshold) {
	    return threshold.isUpperBoundEnabled();
	};

	@Override
	public int getUnitLevel(Threshold threshold) {
	    return threshold.getUpperBoundUnitLevel();
	};

	@Override
	public void setUnitLevel(int unitLevel, Threshold threshold) {
	    threshold.setUpperBoundUnitLevel(unitLevel);
	};
    };

    private String caption;

    private ValueProvider<Threshold, Boolean> enabledProvider;

    private Setter<Threshold, Boolean> enabledSetter;

    private ValueProvider<Threshold, Long> valueProvider;

    private Setter<Threshold, Long> valueSetter;

    private String description;

    /**
     * The parameters are named for the lower bound, but each constant passes its own accessors,
     * and they are stored in fields that are not tied to either bound.
     */
    private ThresholdBound(String caption,
	    ValueProvider<Threshold, Boolean> lowerBoundEnabledProvider,
	    Setter<Threshold, Boolean> lowerBoundEnabledSetter,
	    ValueProvider<Threshold, Long> lowerBoundProvider,
	    Setter<Threshold, Long> lowerBoundSetter,
	    String description) {
	this.caption = caption;
	this.enabledProvider = lowerBoundEnabledProvider;
	this.enabledSetter = lowerBoundEnabledSetter;
	this.valueProvider = lowerBoundProvider;
	this.valueSetter = lowerBoundSetter;
	this.description = description;
    }

    /**
     * Reads the same flag as getEnabledProvider, but by calling Threshold directly.
     */
    public abstract boolean isEnabled(Threshold threshold);

    /**
     * The unit level is kept per bound. LOWER_BOUND maps it to getLowerBoundUnitLevel and
     * UPPER_BOUND to getUpperBoundUnitLevel.
     */
    public abstract int getUnitLevel(Threshold threshold);

    public abstract void setUnitLevel(int unitLevel, Threshold threshold);

    public ValueProvider<Threshold, Boolean> getEnabledProvider() {
	return this.enabledProvider;
    };

    public Setter<Threshold, Boolean> getEnabledSetter() {
	return this.enabledSetter;
    }

    public ValueProvider<Threshold, Long> getValueProvider() {
	return this.valueProvider;
    }

    public Setter<Threshold, Long> getValueSetter() {
	return this.valueSetter;
    }

    /**
     * Keys are built from the constant name, giving for example "UPPER_BOUND.enabled" or
     * "LOWER_BOUND.value". Renaming a constant therefore changes its keys.
     */
    public String getEnabledKey() {
	return this.name() + ".enabled";
    }

    public String getValueKey() {
	return this.name() + ".value";
    }

    public String getDescription() {
	return this.description;
    }

    /**
     * Returns the caption, not the constant name, so a component that shows the constant displays
     * "Lower bound" or "Upper bound".
     */
    @Override
    public String toString() {
	return this.caption;
    }
}
