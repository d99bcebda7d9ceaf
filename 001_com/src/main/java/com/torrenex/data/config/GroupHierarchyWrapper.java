package com.torrenex.data.config;

import com.torrenex.agent.config.recording.RecordingOptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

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
        for (GroupConfig config : groupHierarchy) {
            if (config.isRoot() || config.getRecordingOptions() != null && config.getRecordingOptions().isUsed()) {
                return config.getRecordingOptions();
            }
        }
        return null;
    }
}
