/*
 * Holds one server group's threshold and trigger settings as a serializable bean; each starts as a
 * fresh default instance, so the getters return non-null until a setter stores another value.
 */
package com.torrenex.data.config;

import com.torrenex.data.config.thresholds.ThresholdSettings;
import com.torrenex.data.config.triggers.TriggerSettings;

import java.io.Serializable;

/**
 * Configuration for a single application server group.
 */
public class ServerGroupConfig implements Serializable {
    /**
     * The getter returns this stored reference itself, so callers that change the returned object
     * change this group's settings in place.
     */
    private ThresholdSettings thresholdSettings = new ThresholdSettings();
    private TriggerSettings triggerSettings = new TriggerSettings();

    public ThresholdSettings getThresholdSettings() {
        return thresholdSettings;
    }

    public void setThresholdSettings(ThresholdSettings thresholdSettings) {
        this.thresholdSettings = thresholdSettings;
    }

    public TriggerSettings getTriggerSettings() {
        return triggerSettings;
    }

    public void setTriggerSettings(TriggerSettings triggerSettings) {
        this.triggerSettings = triggerSettings;
    }
}
