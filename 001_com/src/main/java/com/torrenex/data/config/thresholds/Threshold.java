package com.torrenex.data.config.thresholds;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.config.base.BeanConstructor;
import com.torrenex.agent.config.base.CheckedString;
import com.torrenex.data.config.triggers.TimeUnit;
import com.torrenex.data.vmdata.PersistentTelemetryIdentifier;
import com.torrenex.data.vmdata.ThresholdIdentifier;

/**
 * Bounds for one telemetry, checked for a group as a whole or for each VM.
 */
public class Threshold extends AbstractXmlBean {

    public enum Target {
        GROUP("Group"),
        SINGLE_VMS("Single VMs");

        private final String caption;

        Target(String caption) {
            this.caption = caption;
        }

        @Override
        public String toString() {
            return caption;
        }
    }

    private boolean enabled = true;
    private PersistentTelemetryIdentifier telemetryIdentifier;
    private CheckedString customName = new CheckedString();
    private Target target = Target.GROUP;
    private boolean lowerBoundEnabled;
    private long lowerBound;
    private int lowerBoundUnitLevel;
    private boolean upperBoundEnabled = true;
    private long upperBound;
    private int upperBoundUnitLevel;
    private int minimumTime = 1;
    private TimeUnit minimumTimeUnit = TimeUnit.MINUTES;
    private boolean inhibitDuplicateForContinuousViolation = true;
    private int inhibitDuplicateTime = 1;
    private TimeUnit inhibitDuplicateTimeUnit = TimeUnit.HOURS;

    @BeanConstructor
    public Threshold() {
    }

    public ThresholdIdentifier getThresholdIdentifier() {
        return new ThresholdIdentifier(telemetryIdentifier, customName.getUsedValue());
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        boolean old = this.enabled;
        this.enabled = enabled;
        fireBeanChanged(old, enabled);
    }

    public PersistentTelemetryIdentifier getTelemetryIdentifier() {
        return telemetryIdentifier;
    }

    public void setTelemetryIdentifier(PersistentTelemetryIdentifier telemetryIdentifier) {
        PersistentTelemetryIdentifier old = this.telemetryIdentifier;
        this.telemetryIdentifier = telemetryIdentifier;
        fireBeanChanged(old, telemetryIdentifier);
    }

    public CheckedString getCustomName() {
        return customName;
    }

    public void setCustomName(CheckedString customName) {
        CheckedString old = this.customName;
        this.customName = customName;
        fireBeanChanged(old, customName);
    }

    public Target getTarget() {
        return target;
    }

    public void setTarget(Target target) {
        Target old = this.target;
        this.target = target;
        fireBeanChanged(old, target);
    }

    public boolean isLowerBoundEnabled() {
        return lowerBoundEnabled;
    }

    public void setLowerBoundEnabled(boolean lowerBoundEnabled) {
        boolean old = this.lowerBoundEnabled;
        this.lowerBoundEnabled = lowerBoundEnabled;
        fireBeanChanged(old, lowerBoundEnabled);
    }

    public long getLowerBound() {
        return lowerBound;
    }

    public void setLowerBound(long lowerBound) {
        long old = this.lowerBound;
        this.lowerBound = lowerBound;
        fireBeanChanged(old, lowerBound);
    }

    public int getLowerBoundUnitLevel() {
        return lowerBoundUnitLevel;
    }

    public void setLowerBoundUnitLevel(int lowerBoundUnitLevel) {
        int old = this.lowerBoundUnitLevel;
        this.lowerBoundUnitLevel = lowerBoundUnitLevel;
        fireBeanChanged(old, lowerBoundUnitLevel);
    }

    public boolean isUpperBoundEnabled() {
        return upperBoundEnabled;
    }

    public void setUpperBoundEnabled(boolean upperBoundEnabled) {
        boolean old = this.upperBoundEnabled;
        this.upperBoundEnabled = upperBoundEnabled;
        fireBeanChanged(old, upperBoundEnabled);
    }

    public long getUpperBound() {
        return upperBound;
    }

    public void setUpperBound(long upperBound) {
        long old = this.upperBound;
        this.upperBound = upperBound;
        fireBeanChanged(old, upperBound);
    }

    public int getUpperBoundUnitLevel() {
        return upperBoundUnitLevel;
    }

    public void setUpperBoundUnitLevel(int upperBoundUnitLevel) {
        int old = this.upperBoundUnitLevel;
        this.upperBoundUnitLevel = upperBoundUnitLevel;
        fireBeanChanged(old, upperBoundUnitLevel);
    }

    public int getMinimumTime() {
        return minimumTime;
    }

    public void setMinimumTime(int minimumTime) {
        int old = this.minimumTime;
        this.minimumTime = minimumTime;
        fireBeanChanged(old, minimumTime);
    }

    public TimeUnit getMinimumTimeUnit() {
        return minimumTimeUnit;
    }

    public void setMinimumTimeUnit(TimeUnit minimumTimeUnit) {
        TimeUnit old = this.minimumTimeUnit;
        this.minimumTimeUnit = minimumTimeUnit;
        fireBeanChanged(old, minimumTimeUnit);
    }

    public boolean isInhibitDuplicateForContinuousViolation() {
        return inhibitDuplicateForContinuousViolation;
    }

    public void setInhibitDuplicateForContinuousViolation(boolean inhibitDuplicateForContinuousViolation) {
        boolean old = this.inhibitDuplicateForContinuousViolation;
        this.inhibitDuplicateForContinuousViolation = inhibitDuplicateForContinuousViolation;
        fireBeanChanged(old, inhibitDuplicateForContinuousViolation);
    }

    public int getInhibitDuplicateTime() {
        return inhibitDuplicateTime;
    }

    public void setInhibitDuplicateTime(int inhibitDuplicateTime) {
        int old = this.inhibitDuplicateTime;
        this.inhibitDuplicateTime = inhibitDuplicateTime;
        fireBeanChanged(old, inhibitDuplicateTime);
    }

    public TimeUnit getInhibitDuplicateTimeUnit() {
        return inhibitDuplicateTimeUnit;
    }

    public void setInhibitDuplicateTimeUnit(TimeUnit inhibitDuplicateTimeUnit) {
        TimeUnit old = this.inhibitDuplicateTimeUnit;
        this.inhibitDuplicateTimeUnit = inhibitDuplicateTimeUnit;
        fireBeanChanged(old, inhibitDuplicateTimeUnit);
    }
}
