package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ProfilerController;
import com.torrenex.agent.base.trigger.xml.ConfigNode;

/**
 * Stops method tracking for name with the same HeapDumpAction defaults that StartAction uses.
 */
public class TimedAction extends TypedAction {
    public TimedAction(ConfigNode node) {
        super(node);
    }

    @Override
    public void apply(boolean enter) {
        ProfilerController.stopMethodTracking(name, HeapDumpAction.defaultTypes(), HeapDumpAction.defaultFilter(), HeapDumpAction.defaultOptions());
    }
}
