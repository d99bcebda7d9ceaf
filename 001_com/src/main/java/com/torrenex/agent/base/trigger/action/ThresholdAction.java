/*
 * Passes a blocking and a waiting threshold, read once from the config node, to
 * ProfilerController.setBufferLimits on each apply.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ProfilerController;
import com.torrenex.agent.base.trigger.xml.ConfigNode;

public class ThresholdAction extends Action {
    private int blockingThreshold;
    
    private int waitingThreshold;

    public ThresholdAction(ConfigNode node) {
        // Both thresholds default to 0 when their attribute is missing.
        blockingThreshold = node.getInt("blockingThreshold", 0);
        waitingThreshold = node.getInt("waitingThreshold", 0);
    }

    @Override
    public void apply(boolean enter) {
        ProfilerController.setBufferLimits(blockingThreshold, waitingThreshold);
    }
}
