package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ProfilerController;
import com.torrenex.agent.base.trigger.xml.ConfigNode;

public class StartAction extends TypedAction {
    public StartAction(ConfigNode node) {
        super(node);
    }

    /**
     * Starts method tracking for name with the HeapDumpAction defaults. Enter is ignored.
     */
    @Override
    public void apply(boolean enter) {
        ProfilerController.startMethodTracking(name, HeapDumpAction.defaultTypes(), HeapDumpAction.defaultFilter(), HeapDumpAction.defaultOptions());
    }
}
