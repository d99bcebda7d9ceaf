package com.torrenex.data.config.triggers;

import com.torrenex.agent.config.base.BeanConstructor;
import com.torrenex.data.vmdata.ThresholdIdentifier;

public class ThresholdTrigger extends DataTrigger {
    private ThresholdIdentifier thresholdIdentifier;

    @BeanConstructor
    public ThresholdTrigger() {
    }

    @Override
    public TriggerType getTriggerType() {
        return TriggerType.THRESHOLD;
    }

    @Override
    public String getDescription() {
        // ${ti:id} is the telemetry's placeholder, which the trigger list shows by its name
        String customName = thresholdIdentifier.getCustomName();
        return "Threshold ${ti:" + thresholdIdentifier.getTelemetryIdentifier().getCombinedId() + "}" + (customName == null || customName.isEmpty() ? "" : " (" + customName + ")")
                + " violated " + getCount() + " times per " + getInterval();
    }

    @Override
    public boolean isIdenticalCounterType(DataTrigger other) {
        return super.isIdenticalCounterType(other) && java.util.Objects.equals(thresholdIdentifier, ((ThresholdTrigger) other).thresholdIdentifier);
    }

    public ThresholdIdentifier getThresholdIdentifier() {
        return thresholdIdentifier;
    }

    public void setThresholdIdentifier(ThresholdIdentifier thresholdIdentifier) {
        ThresholdIdentifier old = this.thresholdIdentifier;
        this.thresholdIdentifier = thresholdIdentifier;
        fireBeanChanged(old, thresholdIdentifier);
    }
}
