package com.torrenex.agent.result;

import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The agent's answer to the first request of a connection: its id and the role of the connection.
 */
public class ConnectionInfo extends BaseResult {

	private ProtocolContext.Role role;
	private String agentId;

	public ConnectionInfo() {
	}

	public ConnectionInfo(ProtocolContext.Role role, String agentId) {
		this.role = role;
		this.agentId = agentId;
	}

	public ProtocolContext.Role getRole() {
		return role;
	}

	public String getAgentId() {
		return agentId;
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		out.writeUTF(role.name());
		out.writeUTF(agentId);
	}

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		role = ProtocolContext.Role.valueOf(in.readUTF());
		agentId = in.readUTF();
	}
}
