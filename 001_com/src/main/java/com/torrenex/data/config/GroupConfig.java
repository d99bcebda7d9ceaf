package com.torrenex.data.config;

import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.recording.RecordingOptions;
import com.torrenex.agent.config.recording.SamplingOptions;
import com.torrenex.agent.config.telemetry.TelemetrySettings;
import com.torrenex.agent.config.transactions.TransactionSettings;
import com.torrenex.data.base.AbstractHierarchicalXmlBean;
import com.torrenex.data.config.thresholds.ThresholdSettings;
import com.torrenex.data.config.triggers.TriggerSettings;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.util.HierarchyPaths;

/**
 * Settings of a group in the group hierarchy. A setting that is null is inherited from the
 * enclosing group; the root group holds all of them.
 */
public class GroupConfig extends AbstractHierarchicalXmlBean {
    private VmType groupType = VmType.GROUP;
    private TransactionSettings transactionSettings;
    private SamplingOptions samplingOptions;
    private RecordingOptions recordingOptions;
    private TelemetrySettings telemetrySettings;
    private ThresholdSettings thresholdSettings;
    private TriggerSettings triggerSettings;

    public GroupConfig() {
        super(HierarchyPaths.EMPTY_PATH);
    }

    public static GroupConfig createDefault() {
        GroupConfig config = new GroupConfig();
        config.transactionSettings = new TransactionSettings();
        config.samplingOptions = new SamplingOptions();
        config.recordingOptions = new RecordingOptions();
        config.telemetrySettings = new TelemetrySettings();
        config.thresholdSettings = new ThresholdSettings();
        config.triggerSettings = new TriggerSettings();
        return config;
    }

    /**
     * A group that inherits all its settings.
     */
    public static GroupConfig createDefault(VmIdentifier identifier) {
        GroupConfig config = createDefault();
        config.setHierarchyPath(identifier.getName());
        config.groupType = identifier.getType();
        return config;
    }

    public VmIdentifier getGroupIdentifier() {
        return new VmIdentifier(getHierarchyPath(), groupType);
    }

    public boolean isRoot() {
        return getGroupIdentifier().isRoot();
    }

    @Override
    public char getHierarchySeparatorChar() {
        return VmIdentifier.SEPARATOR;
    }

    public VmType getGroupType() {
        return groupType;
    }

    public void setGroupType(VmType groupType) {
        VmType old = this.groupType;
        this.groupType = groupType;
        fireBeanChanged(old, groupType);
    }

    public TransactionSettings getTransactionSettings() {
        return transactionSettings;
    }

    public void setTransactionSettings(TransactionSettings transactionSettings) {
        TransactionSettings old = this.transactionSettings;
        this.transactionSettings = transactionSettings;
        fireBeanChanged(old, transactionSettings);
    }

    public SamplingOptions getSamplingOptions() {
        return samplingOptions;
    }

    public void setSamplingOptions(SamplingOptions samplingOptions) {
        SamplingOptions old = this.samplingOptions;
        this.samplingOptions = samplingOptions;
        fireBeanChanged(old, samplingOptions);
    }

    public RecordingOptions getRecordingOptions() {
        return recordingOptions;
    }

    public void setRecordingOptions(RecordingOptions recordingOptions) {
        RecordingOptions old = this.recordingOptions;
        this.recordingOptions = recordingOptions;
        fireBeanChanged(old, recordingOptions);
    }

    public TelemetrySettings getTelemetrySettings() {
        return telemetrySettings;
    }

    public void setTelemetrySettings(TelemetrySettings telemetrySettings) {
        TelemetrySettings old = this.telemetrySettings;
        this.telemetrySettings = telemetrySettings;
        fireBeanChanged(old, telemetrySettings);
    }

    public ThresholdSettings getThresholdSettings() {
        return thresholdSettings;
    }

    public void setThresholdSettings(ThresholdSettings thresholdSettings) {
        ThresholdSettings old = this.thresholdSettings;
        this.thresholdSettings = thresholdSettings;
        fireBeanChanged(old, thresholdSettings);
    }

    public TriggerSettings getTriggerSettings() {
        return triggerSettings;
    }

    public void setTriggerSettings(TriggerSettings triggerSettings) {
        TriggerSettings old = this.triggerSettings;
        this.triggerSettings = triggerSettings;
        fireBeanChanged(old, triggerSettings);
    }
}
