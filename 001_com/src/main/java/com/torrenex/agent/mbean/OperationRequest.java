/*
 * Describes an operation call: the object name, the operation's MBeanOperationInfo, then a count
 * and that many argument values. write and read walk the same layout in the same order.
 */
package com.torrenex.agent.mbean;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanOperationInfo;

import com.torrenex.agent.base.mbean.MBeanCodec;
import com.torrenex.agent.base.mbean.ValueCodec;
import com.torrenex.agent.serialization.ProtocolContext;

public class OperationRequest extends MBeanRequest {
	private MBeanOperationInfo operationInfo;
	private Object[] parameters;

	public OperationRequest() {
	}

	public OperationRequest(String objectName, MBeanOperationInfo operationInfo, Object[] parameters) {
		super(objectName);
		this.operationInfo = operationInfo;
		this.parameters = parameters;
	}

	@Override
	public void write(ProtocolContext ctx, DataOutputStream out) throws IOException {
		super.write(ctx, out);
		MBeanCodec.writeOperationInfo(out, this.operationInfo);
		// A null array goes out as count 0, so the reader gets an empty array, not null.
		if (this.parameters == null) {
			out.writeInt(0);
		} else {
			out.writeInt(this.parameters.length);
			for (Object paramObj : this.parameters) {
				ValueCodec.writeValue(out, paramObj, null);
			}
		}
	}

	@Override
	public void read(ProtocolContext ctx, DataInputStream in) throws IOException {
		super.read(ctx, in);
		this.operationInfo = MBeanCodec.readOperationInfo(in);
		int count = in.readInt();
		// A negative count can only come from a corrupt stream, so it is rejected before the loop.
		if (count < 0) {
			throw new IOException("Invalid parameter count: " + count);
		}
		List<Object> values = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			values.add(ValueCodec.readValue(in));
		}
		// Parameters of 1 and "a" are written as count 2 then two values, and read back into a
		// two-element Object[].
		this.parameters = values.toArray();
	}

	public MBeanOperationInfo getOperationInfo() {
		return this.operationInfo;
	}

	public Object[] getParameters() {
		return this.parameters;
	}
}
