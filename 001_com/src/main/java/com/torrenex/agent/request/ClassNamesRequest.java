package com.torrenex.agent.request;

import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Asks for the names of the loaded classes; includeAll also lists classes that are normally left out.
 */
public class ClassNamesRequest extends ConfigRef {

	private boolean includeAll;

	public ClassNamesRequest() {
	}

	public ClassNamesRequest(boolean includeAll) {
		this.includeAll = includeAll;
	}

	public boolean isIncludeAll() {
		return includeAll;
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		out.writeBoolean(includeAll);
	}

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		includeAll = in.readBoolean();
	}
}
