/*
 * Describes one telemetry line taken from an MBean: the bean name, the path to an attribute in it
 * and the label for the line. Setters report old and new values through fireBeanChanged. read and
 * write carry the three strings as modified UTF in the same order.
 */
package com.torrenex.agent.config.telemetry;

import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolMessage;
import com.torrenex.agent.serialization.ProtocolVersion;
import com.torrenex.agent.config.base.AbstractXmlBean;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MBeanLineConfig extends AbstractXmlBean implements ProtocolMessage {
	/**
	 * Empty-string defaults keep write clear of the NullPointerException that writeUTF throws on
	 * null; values from the three-argument constructor or the setters are not checked.
	 */
	private String beanName = "";
	private String attributePath = "";
	private String lineName = "";

	public MBeanLineConfig() {}
	public MBeanLineConfig(String beanName, String attributePath, String lineName) {
		this.beanName = beanName;
		this.attributePath = attributePath;
		this.lineName = lineName;
	}

	public String getLineName() {
		return lineName;
	}

	public void setLineName(String lineName) {
		String previousLineName = this.lineName;
		this.lineName = lineName;
		fireBeanChanged(previousLineName, lineName);
	}

	public String getBeanName() {
		return beanName;
	}

	public void setBeanName(String beanName) {
		String previousBeanName = this.beanName;
		this.beanName = beanName;
		fireBeanChanged(previousBeanName, beanName);
	}

	public String getAttributePath() {
		return attributePath;
	}

	public void setAttributePath(String attributePath) {
		String previousAttributePath = this.attributePath;
		this.attributePath = attributePath;
		fireBeanChanged(previousAttributePath, attributePath);
	}
	@Override
	public void read(ProtocolContext ctx, DataInputStream in) throws IOException {
		beanName = in.readUTF();
		attributePath = in.readUTF();
		lineName = in.readUTF();
	}
	@Override
	public void write(ProtocolContext ctx, DataOutputStream out) throws IOException {
		// writeUTF also throws UTFDataFormatException when a string encodes to more than 65535
		// bytes.
		out.writeUTF(beanName);
		out.writeUTF(attributePath);
		out.writeUTF(lineName);
	}
	@Override
	public ProtocolVersion getProtocolRequirement() {
		// Peers need at least V2 to exchange this message.
		return ProtocolVersion.V2;
	}
}
