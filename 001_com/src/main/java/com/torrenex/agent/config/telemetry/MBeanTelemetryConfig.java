package com.torrenex.agent.config.telemetry;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.serialization.ListStreams;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolMessage;
import com.torrenex.agent.serialization.ProtocolVersion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One MBean telemetry: its name, how its values are shown, and the lines it draws. Only the name
 * and the lines go to the agent; the display settings stay on the server.
 */
public class MBeanTelemetryConfig extends AbstractXmlBean implements ProtocolMessage {
	private String name = "";
	private TelemetryUnit unit = TelemetryUnit.PLAIN;
	private int scale = 0;
	private boolean stacked = false;
	private boolean groupAveraged = false;
	private List<MBeanLineConfig> lines = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		String previousName = this.name;
		this.name = name;
		fireBeanChanged(previousName, name);
	}

	public TelemetryUnit getUnit() {
		return unit;
	}

	public void setUnit(TelemetryUnit unit) {
		TelemetryUnit previousUnit = this.unit;
		this.unit = unit;
		fireBeanChanged(previousUnit, unit);
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		int previousScale = this.scale;
		this.scale = scale;
		fireBeanChanged(previousScale, scale);
	}

	public boolean isStacked() {
		return stacked;
	}

	public void setStacked(boolean stacked) {
		boolean previousStacked = this.stacked;
		this.stacked = stacked;
		fireBeanChanged(previousStacked, stacked);
	}

	public boolean isGroupAveraged() {
		return groupAveraged;
	}

	public void setGroupAveraged(boolean groupAveraged) {
		boolean previousGroupAveraged = this.groupAveraged;
		this.groupAveraged = groupAveraged;
		fireBeanChanged(previousGroupAveraged, groupAveraged);
	}

	public List<MBeanLineConfig> getLines() {
		return lines;
	}

	public void setLines(List<MBeanLineConfig> lines) {
		List<MBeanLineConfig> previousLines = this.lines;
		this.lines = lines;
		fireBeanChanged(previousLines, lines);
	}

	@Override
	public void read(ProtocolContext ctx, DataInputStream in) throws IOException {
		name = in.readUTF();
		ListStreams.readList(ctx, in, lines);
	}

	@Override
	public void write(ProtocolContext ctx, DataOutputStream out) throws IOException {
		out.writeUTF(name);
		ListStreams.writeList(ctx, out, lines);
	}

	/**
	 * Requires V2, the same level as MBeanLineConfig.
	 */
	@Override
	public ProtocolVersion getProtocolRequirement() {
		return ProtocolVersion.V2;
	}
}
