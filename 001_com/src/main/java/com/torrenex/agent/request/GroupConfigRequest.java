package com.torrenex.agent.request;

import com.torrenex.agent.base.AgentBootstrap;
import com.torrenex.agent.config.AgentGroupConfig;
import com.torrenex.agent.config.recording.RecordingOptions;
import com.torrenex.agent.config.recording.SamplingOptions;
import com.torrenex.agent.config.telemetry.TelemetrySettings;
import com.torrenex.agent.config.transactions.TransactionSettings;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolVersion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The effective configuration of the VM's group, sent when the session opens and when the group's
 * config is saved (an update); the agent applies it once read.
 */
public class GroupConfigRequest extends ConfigRef {

	private AgentGroupConfig config;

	private boolean update;

	public GroupConfigRequest() {
	}

	public GroupConfigRequest(AgentGroupConfig config, boolean update) {
		this.config = config;
		this.update = update;
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		out.writeBoolean(update);
		config.getRecordingOptions().write(context, out);
		config.getTransactionSettings().write(context, out);
		config.getSamplingOptions().write(context, out);
		config.getTelemetrySettings().write(context, out);
	}

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		update = in.readBoolean();
		config = new AgentGroupConfig();
		config.setRecordingOptions(new RecordingOptions());
		config.getRecordingOptions().read(context, in);
		config.setTransactionSettings(new TransactionSettings());
		config.getTransactionSettings().read(context, in);
		config.setSamplingOptions(new SamplingOptions());
		config.getSamplingOptions().read(context, in);
		config.setTelemetrySettings(new TelemetrySettings());
		config.getTelemetrySettings().read(context, in);
		AgentBootstrap.applyConfiguration(config, update);
	}

	@Override
	public ProtocolVersion getProtocolRequirement() {
		return ProtocolVersion.V2;
	}
}
