package com.torrenex.web.views.data.transactions;

import com.torrenex.web.config.recording.http.ProbeType;
import com.torrenex.web.views.data.DataViewContext;
import com.torrenex.web.views.data.ViewNode;
import com.torrenex.web.views.data.common.DataView;

/**
 * {@link ViewNode} for the probe hot spots of one recording.
 */
public class ProbeHotspotsTab extends ViewNode {

    private ProbeType recording;

    /**
     * Constructs new instance.
     */
    public ProbeHotspotsTab(ProbeType recording) {
        // Each recording gets its own history id, because its identifier is appended to the fixed
        // "probeHotspots" prefix.
        super(ProbeHotspotsChooser.class, "probeHotspots" + recording.getIdentifier(), recording.toString());
        this.recording = recording;
    }
    
    /**
     * @return the value of the recording
     */
    public ProbeType getRecording() {
        return recording;
    }
    
    @Override
    public DataView createView(DataViewContext view) throws Exception {
        // The view class must have a public constructor (ProbeType, DataViewContext); reflection
        // throws otherwise and the exception is passed on.
        return (DataView) this.getViewClass().getConstructor(ProbeType.class, DataViewContext.class).newInstance(recording, view);
    }

}
