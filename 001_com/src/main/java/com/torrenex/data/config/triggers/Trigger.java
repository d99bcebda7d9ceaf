package com.torrenex.data.config.triggers;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.data.config.triggers.actions.TriggerAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Fires its actions when its condition holds; after firing it stays quiet for the inhibition time.
 */
public abstract class Trigger extends AbstractXmlBean implements Cloneable {

    public enum Interval {
        MINUTE("minute", "minutes", 60_000L),
        HOUR("hour", "hours", 3_600_000L),
        DAY("day", "days", 86_400_000L);

        public static final Map<Interval, String> MULTIPLE_CAPTION_MAP;

        static {
            Map<Interval, String> map = new EnumMap<>(Interval.class);
            for (Interval interval : values()) {
                map.put(interval, interval.multipleCaption);
            }
            MULTIPLE_CAPTION_MAP = Collections.unmodifiableMap(map);
        }

        private final String caption;
        private final String multipleCaption;
        private final long millis;

        Interval(String caption, String multipleCaption, long millis) {
            this.caption = caption;
            this.multipleCaption = multipleCaption;
            this.millis = millis;
        }

        public long getNanos(int count) {
            return java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(millis * count);
        }

        @Override
        public String toString() {
            return caption;
        }
    }

    private boolean enabled = true;
    private int count = 1;
    private Integer inhibitionTime = 1;
    private Interval inhibitionInterval = Interval.MINUTE;
    private List<TriggerAction> triggerActions = new ArrayList<>();

    public abstract TriggerType getTriggerType();

    public abstract String getDescription();

    public void fireActionsChanged() {
        fireBeanChanged();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        boolean old = this.enabled;
        this.enabled = enabled;
        fireBeanChanged(old, enabled);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        int old = this.count;
        this.count = count;
        fireBeanChanged(old, count);
    }

    public Integer getInhibitionTime() {
        return inhibitionTime;
    }

    public void setInhibitionTime(Integer inhibitionTime) {
        Integer old = this.inhibitionTime;
        this.inhibitionTime = inhibitionTime;
        fireBeanChanged(old, inhibitionTime);
    }

    public Interval getInhibitionInterval() {
        return inhibitionInterval;
    }

    public void setInhibitionInterval(Interval inhibitionInterval) {
        Interval old = this.inhibitionInterval;
        this.inhibitionInterval = inhibitionInterval;
        fireBeanChanged(old, inhibitionInterval);
    }

    /**
     * A copy with its own list of copied actions.
     */
    @Override
    public Trigger clone() {
        try {
            Trigger copy = (Trigger) super.clone();
            copy.triggerActions = new ArrayList<>();
            for (TriggerAction action : triggerActions) {
                copy.triggerActions.add(action.clone());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    public List<TriggerAction> getTriggerActions() {
        return triggerActions;
    }

    public void setTriggerActions(List<TriggerAction> triggerActions) {
        List<TriggerAction> old = this.triggerActions;
        this.triggerActions = triggerActions;
        fireBeanChanged(old, triggerActions);
    }
}
