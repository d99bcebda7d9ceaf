package com.torrenex.agent.request;

import com.torrenex.agent.serialization.ListStreams;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Names a directory below the agent's data directory; it may be null.
 */
public class TransferParameter extends ConfigRef {

	private String directoryName;

	public TransferParameter() {
	}

	public TransferParameter(String directoryName) {
		this.directoryName = directoryName;
	}

	public String getDirectoryName() {
		return directoryName;
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		ListStreams.writeOptionalUTF(out, directoryName);
	}

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		directoryName = ListStreams.readOptionalUTF(in);
	}
}
