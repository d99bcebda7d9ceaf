package com.torrenex.agent.config.transactions.naming;

import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.transactions.EnvironmentException;
import com.torrenex.agent.config.transactions.NamingElement;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Naming element that appends a value taken from the environment, after following an optional
 * chain of no-argument getters such as "getUser.getName" on it.
 */
public abstract class AbstractGetterElement extends NamingElement {

	private String getterChain = "";

	protected AbstractGetterElement() {
	}

	protected AbstractGetterElement(String getterChain) {
		this.getterChain = getterChain;
	}

	@BeanAccessor
	public String getGetterChain() {
		return getterChain;
	}

	@BeanAccessor
	public void setGetterChain(String getterChain) {
		String oldValue = this.getterChain;
		this.getterChain = getterChain;
		fireBeanChanged(oldValue, getterChain);
	}

	@Override
	public boolean canBeStatic() {
		return false;
	}

	@Override
	public boolean isIdentical(NamingElement other) {
		return super.isIdentical(other) && getterChain.equals(((AbstractGetterElement) other).getterChain);
	}

	/**
	 * Appends the getter chain to a display name, for example "Instance.getName()".
	 */
	protected void appendGetterChain(StringBuilder builder) {
		for (String getter : getters()) {
			builder.append('.').append(getter).append("()");
		}
	}

	/**
	 * Calls the getters in turn, starting on the given value, and appends the last result.
	 */
	protected void appendName(StringBuilder builder, Object value) throws EnvironmentException {
		Object current = value;
		for (String getter : getters()) {
			if (current == null) {
				throw new EnvironmentException("null value before getter " + getter);
			}
			try {
				Method method = current.getClass().getMethod(getter);
				method.setAccessible(true);
				current = method.invoke(current);
			} catch (ReflectiveOperationException | RuntimeException e) {
				throw new EnvironmentException("getter " + getter + " failed on " + current.getClass().getName() + ": " + e);
			}
		}
		builder.append(current);
	}

	private String[] getters() {
		String chain = getterChain.trim();
		return chain.isEmpty() ? new String[0] : chain.replace("()", "").split("\\s*\\.\\s*");
	}

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		getterChain = in.readUTF();
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		out.writeUTF(getterChain);
	}
}
