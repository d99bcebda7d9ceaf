/*
 * Base request naming an MBean by its object-name string. Subclasses call super.write and
 * super.read first, so the name always leads their data on the wire.
 */
package com.torrenex.agent.mbean;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.torrenex.agent.request.ConfigRef;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolVersion;

public class MBeanRequest extends ConfigRef {
	private String objectName;

	public MBeanRequest() {
	}

	public MBeanRequest(String objectName) {
		this.objectName = objectName;
	}

	@Override
	public void write(ProtocolContext ctx, DataOutputStream out) throws IOException {
		// writeUTF throws on a null name and on strings longer than 65535 encoded bytes, so
		// callers must set a valid name.
		out.writeUTF(this.objectName);
	}

	@Override
	public void read(ProtocolContext ctx, DataInputStream in) throws IOException {
		this.objectName = in.readUTF();
	}

	public String getObjectName() {
		return this.objectName;
	}

	@Override
	public ProtocolVersion getProtocolRequirement() {
		return ProtocolVersion.V2;
	}
}
