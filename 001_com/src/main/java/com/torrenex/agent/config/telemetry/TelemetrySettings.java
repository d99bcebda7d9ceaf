/*
 * Holds the list of MBean telemetry configurations and moves it over the protocol stream as a
 * single list, requiring V2 or later.
 */
package com.torrenex.agent.config.telemetry;

import com.torrenex.agent.serialization.ListStreams;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolMessage;
import com.torrenex.agent.serialization.ProtocolVersion;
import com.torrenex.agent.config.base.OptionalXmlBean;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TelemetrySettings extends OptionalXmlBean implements ProtocolMessage {
	private List<MBeanTelemetryConfig> mbeanTelemetries = new ArrayList<>();

	public List<MBeanTelemetryConfig> getMbeanTelemetries() {
		return mbeanTelemetries;
	}
	/**
	 * Stores the caller's list itself and passes the old and new references to fireBeanChanged;
	 * later edits to either list fire nothing.
	 */
	public void setMbeanTelemetries(List<MBeanTelemetryConfig> mbeanTelemetries) {
		List<MBeanTelemetryConfig> previousMbeanTelemetries = this.mbeanTelemetries;
		this.mbeanTelemetries = mbeanTelemetries;
		fireBeanChanged(previousMbeanTelemetries, mbeanTelemetries);
	}

	@Override
	public void read(ProtocolContext ctx, DataInputStream in) throws IOException {
		// The existing list object is handed to readList, so read does not replace the reference
		// that getMbeanTelemetries returned.
		ListStreams.readList(ctx, in, mbeanTelemetries);
	}

	@Override
	public void write(ProtocolContext ctx, DataOutputStream out) throws IOException {
		ListStreams.writeList(ctx, out, mbeanTelemetries);
	}

	@Override
	public ProtocolVersion getProtocolRequirement() {
		return ProtocolVersion.V2;
	}
}
