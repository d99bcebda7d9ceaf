package com.torrenex.agent.request;

import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolMessage;
import com.torrenex.agent.serialization.ProtocolVersion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Payload of a request to the agent. The base class carries nothing; subclasses write their
 * parameters, which the agent puts into the protocol context under "parameter".
 */
public class ConfigRef implements ProtocolMessage {

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		// NOOP
	}

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		// NOOP
	}

	@Override
	public ProtocolVersion getProtocolRequirement() {
		return ProtocolVersion.V1;
	}
}
