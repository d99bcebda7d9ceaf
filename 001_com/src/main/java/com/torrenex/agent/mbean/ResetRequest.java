/*
 * Holds one boolean saying whether the MBean registry should be reset. MBeanNamesResult reads it
 * from the context before building its name list.
 */
package com.torrenex.agent.mbean;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.torrenex.agent.request.ConfigRef;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolVersion;

public class ResetRequest extends ConfigRef {
	private boolean reset;

	public ResetRequest() {
	}

	public ResetRequest(boolean reset) {
		this.reset = reset;
	}

	@Override
	public void write(ProtocolContext ctx, DataOutputStream out) throws IOException {
		// The whole payload is a single boolean; read takes exactly one back.
		out.writeBoolean(this.reset);
	}

	@Override
	public void read(ProtocolContext ctx, DataInputStream in) throws IOException {
		this.reset = in.readBoolean();
	}

	public boolean isReset() {
		return this.reset;
	}

	@Override
	public ProtocolVersion getProtocolRequirement() {
		return ProtocolVersion.V2;
	}
}
