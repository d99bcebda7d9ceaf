package com.torrenex.data.config.sets;

import com.torrenex.data.config.thresholds.Threshold;

import java.util.Collection;

public class ThresholdSet extends AbstractSet<Threshold> {

    public ThresholdSet() {
    }

    public ThresholdSet(String name, Collection<? extends Threshold> items) {
        super(name, items);
    }
}
