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
     * The recording options of the nearest group that sets them.
     */
    public RecordingOptions getRecordingOptions() {
        for (GroupConfig config : groupHierarchy) {
            if (config.getRecordingOptions() != null) {
                return config.getRecordingOptions();
            }
        }
        return null;
    }
}
