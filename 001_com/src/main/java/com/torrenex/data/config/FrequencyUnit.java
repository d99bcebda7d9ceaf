package com.torrenex.data.config;

import com.torrenex.agent.config.base.ShortNameProvider;

/**
 * The time unit in which telemetry frequencies are shown. Frequencies are kept per second.
 */
public enum FrequencyUnit implements ShortNameProvider {
    PER_SECOND("Per second", " [1/s]", 1),
    PER_MINUTE("Per minute", " [1/min]", 60),
    PER_HOUR("Per hour", " [1/h]", 3600);

    private final String caption;
    private final String label;
    private final int multiplier;

    FrequencyUnit(String caption, String label, int multiplier) {
        this.caption = caption;
        this.label = label;
        this.multiplier = multiplier;
    }

    /**
     * The factor from a frequency per second to a frequency in this unit.
     */
    public int getMultiplier() {
        return multiplier;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String getShortName() {
        return label.trim();
    }

    @Override
    public String toString() {
        return caption;
    }
}
