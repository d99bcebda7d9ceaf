package com.torrenex.agent.request;

import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Names the class whose methods are listed.
 */
public class ClassParameter extends ConfigRef {

	private String className;

	public ClassParameter() {
	}

	public ClassParameter(String className) {
		this.className = className;
	}

	public String getClassName() {
		return className;
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		out.writeUTF(className);
	}

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		className = in.readUTF();
	}
}
