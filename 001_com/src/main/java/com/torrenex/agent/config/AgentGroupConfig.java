package com.torrenex.agent.config;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.config.recording.RecordingOptions;
import com.torrenex.agent.config.recording.SamplingOptions;
import com.torrenex.agent.config.telemetry.TelemetrySettings;
import com.torrenex.agent.config.transactions.TransactionSettings;

/**
 * The settings of one JVM group that the agent uses. A null section, or one that is not used,
 * is taken from the parent group.
 */
public class AgentGroupConfig extends AbstractXmlBean {

	private TransactionSettings transactionSettings;
	private SamplingOptions samplingOptions;
	private RecordingOptions recordingOptions;
	private TelemetrySettings telemetrySettings;

	public AgentGroupConfig() {
	}

	public AgentGroupConfig(RecordingOptions recordingOptions, TransactionSettings transactionSettings, SamplingOptions samplingOptions,
			TelemetrySettings telemetrySettings) {
		this.recordingOptions = recordingOptions;
		this.transactionSettings = transactionSettings;
		this.samplingOptions = samplingOptions;
		this.telemetrySettings = telemetrySettings;
	}

	public TransactionSettings getTransactionSettings() {
		return transactionSettings;
	}

	public void setTransactionSettings(TransactionSettings transactionSettings) {
		TransactionSettings oldValue = this.transactionSettings;
		this.transactionSettings = transactionSettings;
		fireBeanChanged(oldValue, transactionSettings);
	}

	public SamplingOptions getSamplingOptions() {
		return samplingOptions;
	}

	public void setSamplingOptions(SamplingOptions samplingOptions) {
		SamplingOptions oldValue = this.samplingOptions;
		this.samplingOptions = samplingOptions;
		fireBeanChanged(oldValue, samplingOptions);
	}

	public RecordingOptions getRecordingOptions() {
		return recordingOptions;
	}

	public void setRecordingOptions(RecordingOptions recordingOptions) {
		RecordingOptions oldValue = this.recordingOptions;
		this.recordingOptions = recordingOptions;
		fireBeanChanged(oldValue, recordingOptions);
	}

	public TelemetrySettings getTelemetrySettings() {
		return telemetrySettings;
	}

	public void setTelemetrySettings(TelemetrySettings telemetrySettings) {
		TelemetrySettings oldValue = this.telemetrySettings;
		this.telemetrySettings = telemetrySettings;
		fireBeanChanged(oldValue, telemetrySettings);
	}
}
