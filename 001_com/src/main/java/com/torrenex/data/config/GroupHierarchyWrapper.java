package com.torrenex.data.config;

import com.torrenex.agent.config.AgentGroupConfig;
import com.torrenex.agent.config.base.OptionalXmlBean;
import com.torrenex.agent.config.recording.RecordingOptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The group configs from a group up to the root, nearest first; resolves inherited settings.
 */
public class GroupHierarchyWrapper implements Serializable {
    private final List<GroupConfig> groupHierarchy;

    public GroupHierarchyWrapper(List<GroupConfig> groupHierarchy) {
        this.groupHierarchy = new ArrayList<>(groupHierarchy);
    }

    /**
     * The recording options of the nearest group that sets them (the root always does).
     */
    public RecordingOptions getRecordingOptions() {
        return find(GroupConfig::getRecordingOptions);
    }

    /**
     * The settings the agent uses, each section from the nearest group that sets it: what the
     * server sends to a VM of the group.
     */
    public AgentGroupConfig getAgentGroupConfig() {
        return new AgentGroupConfig(getRecordingOptions(), find(GroupConfig::getTransactionSettings), find(GroupConfig::getSamplingOptions),
                find(GroupConfig::getTelemetrySettings));
    }

    private <T extends OptionalXmlBean> T find(Function<GroupConfig, T> section) {
        for (GroupConfig config : groupHierarchy) {
            if (config.isRoot() || section.apply(config) != null && section.apply(config).isUsed()) {
                return section.apply(config);
            }
        }
        return null;
    }
}
