package com.torrenex.agent.config.transactions;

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
 * How a transaction definition names its transactions: the elements whose texts are joined, and
 * which nested invocations are not counted as transactions of their own.
 */
public class TransactionNaming extends AbstractXmlBean implements ProtocolMessage {

	private boolean active = true;
	private List<NamingElement> namingElements = new ArrayList<>();
	private ReentryInhibition reentryInhibition = ReentryInhibition.NONE;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		boolean oldValue = this.active;
		this.active = active;
		fireBeanChanged(oldValue, active);
	}

	public List<NamingElement> getNamingElements() {
		return namingElements;
	}

	public void setNamingElements(List<NamingElement> namingElements) {
		List<NamingElement> oldValue = this.namingElements;
		this.namingElements = namingElements;
		fireBeanChanged(oldValue, namingElements);
	}

	public ReentryInhibition getReentryInhibition() {
		return reentryInhibition;
	}

	public void setReentryInhibition(ReentryInhibition reentryInhibition) {
		ReentryInhibition oldValue = this.reentryInhibition;
		this.reentryInhibition = reentryInhibition;
		fireBeanChanged(oldValue, reentryInhibition);
	}

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		active = in.readBoolean();
		reentryInhibition = ReentryInhibition.valueOf(in.readUTF());
		namingElements.clear();
		ListStreams.readList(context, in, namingElements);
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		out.writeBoolean(active);
		out.writeUTF(reentryInhibition.name());
		ListStreams.writeList(context, out, namingElements);
	}

	@Override
	public ProtocolVersion getProtocolRequirement() {
		return ProtocolVersion.V1;
	}
}
