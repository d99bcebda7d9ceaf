/*
 * Asks for one MBean's data, with two flags choosing whether its metadata, its attribute values or
 * both come back. MBeanDataResult reads these flags from the context to decide what it writes.
 */
package com.torrenex.agent.mbean;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.torrenex.agent.serialization.ProtocolContext;

public class MBeanDataRequest extends MBeanRequest {
	private boolean withValues;
	private boolean withInfo;

	public MBeanDataRequest() {
	}

	public MBeanDataRequest(String objectName, boolean withInfo, boolean withValues) {
		super(objectName);
		this.withInfo = withInfo;
		this.withValues = withValues;
	}

	@Override
	public void write(ProtocolContext ctx, DataOutputStream out) throws IOException {
		super.write(ctx, out);
		// The order withInfo then withValues must match read, which takes the two booleans in the
		// same order.
		out.writeBoolean(this.withInfo);
		out.writeBoolean(this.withValues);
	}

	@Override
	public void read(ProtocolContext ctx, DataInputStream in) throws IOException {
		super.read(ctx, in);
		this.withInfo = in.readBoolean();
		this.withValues = in.readBoolean();
	}

	public boolean isWithValues() {
		return this.withValues;
	}

	public boolean isWithInfo() {
		return this.withInfo;
	}
}
