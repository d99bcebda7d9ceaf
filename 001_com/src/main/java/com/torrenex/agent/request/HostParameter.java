package com.torrenex.agent.request;

import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Tells the agent the host name the server sees it under.
 */
public class HostParameter extends ConfigRef {

	private String hostName;

	public HostParameter() {
	}

	public HostParameter(String hostName) {
		this.hostName = hostName;
	}

	public String getHostName() {
		return hostName;
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		out.writeUTF(hostName);
	}

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		hostName = in.readUTF();
	}
}
