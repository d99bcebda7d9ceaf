/*
 * Starts tracking under the name inherited from NamedAction, passing the events flag and an
 * optional list of booleans read from the comma-separated recordSpecial attribute.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ProfilerController;
import com.torrenex.agent.base.trigger.xml.ConfigNode;

public class EventAction extends NamedAction {
    public final static boolean DEFAULT_EVENTS = false;

    private boolean events;

    private boolean[] recordSpecial;

    public EventAction(ConfigNode node) {
        super(node);
        events = node.getBoolean("events", DEFAULT_EVENTS);

        String recordList = node.getAttribute("recordSpecial", null);
        // A missing or blank attribute leaves recordSpecial null, and apply passes that null on.
        if (recordList != null && recordList.trim().length() > 0) {
            String[] elements = recordList.split(",");
            recordSpecial = new boolean[elements.length];
            for (int i = 0; i < elements.length; i++) {
                // Elements are not trimmed, so "true,false" gives [true, false] but "true, true"
                // gives [true, false].
                recordSpecial[i] = Boolean.parseBoolean(elements[i]);
            }
        }
    }

    @Override
    public void apply(boolean enter) {
        ProfilerController.startTrackingWithFlags(name, events, recordSpecial);
    }
}
