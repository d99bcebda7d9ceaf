package com.torrenex.agent.config.transactions.naming;

import com.torrenex.agent.config.transactions.NamingElement;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Naming element that appends the name of the intercepted method.
 */
public class MethodNameElement extends NamingElement {

	/**
	 * Interface between the bean and its environment.
	 */
	public interface TransactionEnvironment {
		String getMethodName();
	}

	@Override
	public String getDisplayName() {
		return "Method name";
	}

	@Override
	public boolean canBeStatic() {
		return true;
	}

	public void appendName(StringBuilder builder, TransactionEnvironment env) {
		builder.append(env.getMethodName());
	}

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
	}
}
