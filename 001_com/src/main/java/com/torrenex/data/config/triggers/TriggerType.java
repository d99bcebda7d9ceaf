package com.torrenex.data.config.triggers;

import java.util.function.Supplier;

public enum TriggerType {
    THRESHOLD("Threshold", ThresholdTrigger::new),
    POLICY("Transaction policy", PolicyTrigger::new),
    CONNECTION("VM connection", ConnectionTrigger::new);

    private final String caption;
    private final Supplier<Trigger> factory;

    TriggerType(String caption, Supplier<Trigger> factory) {
        this.caption = caption;
        this.factory = factory;
    }

    public Trigger createTrigger() {
        return factory.get();
    }

    @Override
    public String toString() {
        return caption;
    }
}
