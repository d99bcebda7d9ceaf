package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ProfilerController;
import com.torrenex.agent.base.trigger.xml.ConfigNode;

/**
 * stopRecording: the counterpart of StopAction (startRecording) for each recording kind set.
 */
public class StatisticsAction extends ProfilingFlagsAction {
    public StatisticsAction(ConfigNode node) {
        super(node);
    }

    @Override
    public void apply(boolean enter) {
        if (telemetry) {
            ProfilerController.enableTracking();
        }
        if (thread) {
            ProfilerController.commitData();
        }
        if (allocation) {
            ProfilerController.resumeProfiling();
        }
        if (cpu) {
            ProfilerController.finishRecording();
        }
        if (complexity) {
            ProfilerController.setAgentEnabled(false);
        }
    }
}
