package com.torrenex.agent.result;

import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolMessage;
import com.torrenex.agent.serialization.ProtocolVersion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One method of a class: class name, method name and descriptor.
 */
public class AttributeValue implements ProtocolMessage {

	private String className;
	private String methodName;
	private String descriptor;

	public AttributeValue() {
	}

	public AttributeValue(String className, String methodName, String descriptor) {
		this.className = className;
		this.methodName = methodName;
		this.descriptor = descriptor;
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	public String getDescriptor() {
		return descriptor;
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		out.writeUTF(className);
		out.writeUTF(methodName);
		out.writeUTF(descriptor);
	}

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		className = in.readUTF();
		methodName = in.readUTF();
		descriptor = in.readUTF();
	}

	@Override
	public ProtocolVersion getProtocolRequirement() {
		return ProtocolVersion.V1;
	}
}
