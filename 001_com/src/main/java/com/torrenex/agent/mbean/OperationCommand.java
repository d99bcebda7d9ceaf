/*
 * Invokes an MBean operation and holds its return value, which is written after the inherited
 * error fields and read back in the same order.
 */
package com.torrenex.agent.mbean;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import com.torrenex.agent.base.mbean.MBeanRegistry;
import com.torrenex.agent.base.mbean.ValueCodec;
import com.torrenex.agent.serialization.ProtocolContext;

public class OperationCommand extends MBeanCommand<OperationRequest> implements OperationResult {
	private Object result;

	@Override
	public void read(ProtocolContext ctx, DataInputStream in) throws IOException {
		// The error strings come first because the base read consumes them; reading the result
		// before them would misalign the stream.
		super.read(ctx, in);
		this.result = ValueCodec.readValue(in);
	}

	@Override
	public void write(ProtocolContext ctx, DataOutputStream out) throws IOException {
		super.write(ctx, out);
		ValueCodec.writeValue(out, this.result, null);
	}

	@Override
	protected void invokeOnMBean(ProtocolContext ctx, OperationRequest params, ObjectName name, MBeanServer server)
			throws Exception {
		// Runs only after finish has found a server; any exception thrown here becomes the
		// inherited message and trace.
		this.result = MBeanRegistry.invokeOperation(name, server, params.getOperationInfo(), params.getParameters());
	}

	@Override
	public Object getResult() {
		return this.result;
	}
}
