package com.torrenex.data.config.triggers;

import com.torrenex.agent.config.base.AbstractXmlBean;

import java.util.ArrayList;
import java.util.List;

public class TriggerSettings extends AbstractXmlBean {
    private List<Trigger> triggers = new ArrayList<>();

    public int getActiveTriggerCount() {
        return (int) triggers.stream().filter(Trigger::isEnabled).count();
    }

    public List<Trigger> getTriggers() {
        return triggers;
    }

    public void setTriggers(List<Trigger> triggers) {
        List<Trigger> old = this.triggers;
        this.triggers = triggers;
        fireBeanChanged(old, triggers);
    }
}
