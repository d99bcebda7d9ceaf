package com.torrenex.data.config.sets;

import com.torrenex.data.config.triggers.Trigger;

import java.util.Collection;

public class TriggerSet extends AbstractSet<Trigger> {

    public TriggerSet() {
    }

    public TriggerSet(String name, Collection<? extends Trigger> items) {
        super(name, items);
    }
}
