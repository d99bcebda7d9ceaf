package com.torrenex.data.config.sets;

import com.torrenex.data.config.triggers.actions.TriggerAction;

import java.util.Collection;

public class ActionSet extends AbstractSet<TriggerAction> {

    public ActionSet() {
    }

    public ActionSet(String name, Collection<? extends TriggerAction> items) {
        super(name, items);
    }
}
