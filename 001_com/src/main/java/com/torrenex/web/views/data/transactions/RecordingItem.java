package com.torrenex.web.views.data.transactions;

import com.torrenex.web.common.hierarchy.IconItem;
import com.torrenex.web.config.recording.http.ProbeType;
import com.torrenex.web.views.data.common.timeline.treeitems.GroupTreeItem;
import com.vaadin.server.FontIcon;

/**
 * Groups the entries of one particular recording
 */
public class RecordingItem extends GroupTreeItem implements IconItem {

    private ProbeType recording;

    /**
     * Constructs new instance bound to the given recording.
     */
    public RecordingItem(ProbeType recording) {
        // The recording's toString becomes the label, so a null recording throws
        // NullPointerException here.
        super(recording.toString());
        this.recording = recording;
    }

    /**
     * @return the value of the recording
     */
    public ProbeType getRecording() {
        return recording;
    }

    @Override
    public FontIcon getIcon() {
        // The icon comes from the recording, so each probe type keeps its own icon in the tree.
        return recording.getIcon();
    }

}
