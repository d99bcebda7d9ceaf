/*
 * Describes the three response-time thresholds a Policy carries (slow, very slow, overdue). Each
 * constant bundles a display caption, two derived property ids, and method-reference getter/setter
 * pairs for its integer limit and its DurationType. Callers can loop over the constants and bind
 * one value control and one duration control per threshold without naming the Policy accessors
 * themselves.
 */
package com.torrenex.web.config.recording.transactions.policyeditor;

import com.torrenex.agent.util.ClassNames;
import com.torrenex.agent.config.transactions.DurationType;
import com.torrenex.agent.config.transactions.Policy;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Setter;

public enum PolicyThreshold {

    SLOW("slow events", Policy::getSlowValue, Policy::setSlowValue, Policy::getSlowDurationType, Policy::setSlowDurationType),

    VERY_SLOW("very slow events", Policy::getVerySlowValue, Policy::setVerySlowValue, Policy::getVerySlowDurationType, Policy::setVerySlowDurationType),

    OVERDUE("overdue events", Policy::getOverdueValue, Policy::setOverdueValue, Policy::getOverdueDurationType, Policy::setOverdueDurationType);

    private String caption;

    private String propertyId;

    private ValueProvider<Policy, Integer> valueProvider;

    private Setter<Policy, Integer> valueSetter;

    private String durationProperty;

    private ValueProvider<Policy, DurationType> durationProvider;

    private Setter<Policy, DurationType> durationSetter;

    private PolicyThreshold(String caption, ValueProvider<Policy, Integer> valueProvider, Setter<Policy, Integer> valueSetter,
            ValueProvider<Policy, DurationType> durationProvider, Setter<Policy, DurationType> durationSetter) {
        this.caption = caption;
        // property ids are derived from the constant name
        this.propertyId = ClassNames.enumNameToCamelCase(this, false) + "Id";
        this.valueProvider = valueProvider;
        this.valueSetter = valueSetter;
        // Built from the same camel-cased constant name as propertyId but with a "Duration"
        // suffix, so the two ids of one constant differ only by their suffix.
        this.durationProperty = ClassNames.enumNameToCamelCase(this, false) + "Duration";
        this.durationProvider = durationProvider;
        this.durationSetter = durationSetter;
    }

    public String getPropertyId() {
        return propertyId;
    }

    /**
     * The raw cast lets the Policy-typed accessor serve a binding for any Policy subtype T; this
     * works because the method references only call methods declared on Policy, and the same holds
     * for the other three accessor getters.
     */
    public <T extends Policy> ValueProvider<T, Integer> getValueProvider() {
        return (ValueProvider) valueProvider;
    }

    public <T extends Policy> Setter<T, Integer> getValueSetter() {
        return (Setter) valueSetter;
    }

    public String getDurationProperty() {
        return durationProperty;
    }

    public <T extends Policy> ValueProvider<T, DurationType> getDurationProvider() {
        return (ValueProvider) durationProvider;
    }

    public <T extends Policy> Setter<T, DurationType> getDurationSetter() {
        return (Setter) durationSetter;
    }

    @Override
    public String toString() {
        return caption;
    }

}
