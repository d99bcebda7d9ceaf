package com.torrenex.agent.request;

import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Hands the JVM over to the profiler on the given port, or on a free one when autoPort is set.
 */
public class DetachRequest extends ConfigRef {

	private int port;

	private boolean autoPort;

	public DetachRequest() {
	}

	public DetachRequest(int port, boolean autoPort) {
		this.port = port;
		this.autoPort = autoPort;
	}

	public int getPort() {
		return port;
	}

	public boolean isAutoPort() {
		return autoPort;
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		out.writeInt(port);
		out.writeBoolean(autoPort);
	}

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		port = in.readInt();
		autoPort = in.readBoolean();
	}
}
