package com.torrenex.data.config.thresholds;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.data.vmdata.ThresholdIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ThresholdSettings extends AbstractXmlBean {
    private List<Threshold> thresholds = new ArrayList<>();

    public int getActiveThresholdCount() {
        return (int) thresholds.stream().filter(Threshold::isEnabled).count();
    }

    public List<ThresholdIdentifier> getThresholdIdentifiers() {
        return thresholds.stream().map(Threshold::getThresholdIdentifier).collect(Collectors.toList());
    }

    public List<Threshold> getThresholds() {
        return thresholds;
    }

    public void setThresholds(List<Threshold> thresholds) {
        List<Threshold> old = this.thresholds;
        this.thresholds = thresholds;
        fireBeanChanged(old, thresholds);
    }
}
