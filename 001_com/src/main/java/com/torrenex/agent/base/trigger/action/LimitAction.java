/*
 * Calls ProfilerController.stopTracking with the name configured through NamedAction on every
 * apply, ignoring the enter flag.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ProfilerController;
import com.torrenex.agent.base.trigger.xml.ConfigNode;

public class LimitAction extends NamedAction {
    public LimitAction(ConfigNode node) {
        super(node);
    }

    @Override
    public void apply(boolean enter) {
        ProfilerController.stopTracking(name);
    }
}
