package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ProfilerController;
import com.torrenex.agent.base.api.probe.ProbeOptions;
import com.torrenex.agent.base.config.ConfigKeys;
import com.torrenex.agent.base.trigger.xml.ConfigNode;

/**
 * triggerHeapdump: takes a heap snapshot with the configured options; a missing option keeps the
 * ProbeOptions default.
 */
public class HeapRecordingAction extends Action {
    private final ProbeOptions options = new ProbeOptions();

    public HeapRecordingAction(ConfigNode node) {
        options.setTraceEnabled(node.getBoolean(ConfigKeys.FULL_GC, options.getTraceEnabled()))
                .setCollectStats(node.getBoolean(ConfigKeys.CALCULATE_RETAINED_SIZES, options.getCollectStats()))
                .setUseCache(node.getBoolean(ConfigKeys.RECORD_PRIMITIVE_DATA, options.getUseCache()))
                .setShared(node.getBoolean(ConfigKeys.RETAIN_SOFT_REFERENCES, options.getShared()))
                .setVerbose(node.getBoolean(ConfigKeys.RETAIN_WEAK_REFERENCES, options.getVerbose()))
                .setSynchronous(node.getBoolean(ConfigKeys.RETAIN_PHANTOM_REFERENCES, options.getSynchronous()))
                .setTrackOwners(node.getBoolean(ConfigKeys.RETAIN_FINALIZER_REFERENCES, options.getTrackOwners()));
    }

    @Override
    public void apply(boolean enter) {
        ProfilerController.saveSnapshot(options);
    }
}
