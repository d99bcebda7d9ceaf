package com.torrenex.data.user.viewsettings;

import com.torrenex.data.config.triggers.actions.RecordJfrAction;
import com.torrenex.data.config.triggers.actions.RecordJpsAction;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.VmFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What the VMs view shows, and the last settings of its record dialogs.
 */
public class VmPanelSettings implements Serializable {
    private VmFilter vmFilter = VmFilter.values()[0];
    private SparkLineRange sparkLineRange = SparkLineRange.LAST_HOUR;
    private SparkLineScaleMode sparkLineScaleMode = SparkLineScaleMode.values()[0];
    private List<SparkLineMemento> sparkLineMementos = new ArrayList<>();
    private RecordJpsAction recordJpsAction = new RecordJpsAction();
    private RecordJfrAction recordJfrAction = new RecordJfrAction();

    public VmFilter getVmFilter() {
        return vmFilter;
    }

    public void setVmFilter(VmFilter vmFilter) {
        this.vmFilter = vmFilter;
    }

    public SparkLineRange getSparkLineRange() {
        return sparkLineRange;
    }

    public void setSparkLineRange(SparkLineRange sparkLineRange) {
        this.sparkLineRange = sparkLineRange;
    }

    public SparkLineScaleMode getSparkLineScaleMode() {
        return sparkLineScaleMode;
    }

    public void setSparkLineScaleMode(SparkLineScaleMode sparkLineScaleMode) {
        this.sparkLineScaleMode = sparkLineScaleMode;
    }

    public List<SparkLineMemento> getSparkLineMementos() {
        return sparkLineMementos;
    }

    public void setSparkLineMementos(List<SparkLineMemento> sparkLineMementos) {
        this.sparkLineMementos = sparkLineMementos;
    }

    public RecordJpsAction getRecordJpsAction() {
        return recordJpsAction;
    }

    public void setRecordJpsAction(RecordJpsAction recordJpsAction) {
        this.recordJpsAction = recordJpsAction;
    }

    public RecordJfrAction getRecordJfrAction() {
        return recordJfrAction;
    }

    public void setRecordJfrAction(RecordJfrAction recordJfrAction) {
        this.recordJfrAction = recordJfrAction;
    }
}
