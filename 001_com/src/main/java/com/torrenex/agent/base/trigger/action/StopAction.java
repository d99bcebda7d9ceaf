/*
 * Applies up to five ProfilerController calls, each gated by a flag inherited from
 * ProfilingFlagsAction, in the order telemetry, thread, allocation, cpu, complexity.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ProfilerController;
import com.torrenex.agent.base.trigger.xml.ConfigNode;

public class StopAction extends ProfilingFlagsAction {
    public StopAction(ConfigNode node) {
        super(node);
    }

    @Override
    public void apply(boolean enter) {
        if (telemetry) {
            ProfilerController.disableTracking();
        }
        if (thread) {
            ProfilerController.resetData();
        }
        if (allocation) {
            ProfilerController.setSuspended(allocationReset);
        }
        if (cpu) {
            // This is the only call that uses the enter flag, passing it together with cpuReset.
            ProfilerController.setRecordingOptions(cpuReset, enter);
        }
        if (complexity) {
            ProfilerController.setAgentEnabled(true);
        }
    }
}
