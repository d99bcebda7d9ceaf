package com.torrenex.agent.config.transactions.naming;

import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.transactions.EnvironmentException;
import com.torrenex.agent.config.transactions.NamingElement;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Naming element that appends one argument of the intercepted method (0 is the first), after
 * following the getter chain on it.
 */
public class MethodParameterElement extends AbstractGetterElement {

	/**
	 * Interface between the bean and its environment.
	 */
	public interface TransactionEnvironment {
		Object[] getParameters();
	}

	private int parameterIndex = 0;

	@BeanAccessor
	public int getParameterIndex() {
		return parameterIndex;
	}

	@BeanAccessor
	public void setParameterIndex(int parameterIndex) {
		int oldValue = this.parameterIndex;
		this.parameterIndex = parameterIndex;
		fireBeanChanged(oldValue, parameterIndex);
	}

	@Override
	public String getDisplayName() {
		StringBuilder builder = new StringBuilder("Parameter ").append(parameterIndex);
		appendGetterChain(builder);
		return builder.toString();
	}

	@Override
	public boolean isIdentical(NamingElement other) {
		return super.isIdentical(other) && parameterIndex == ((MethodParameterElement) other).parameterIndex;
	}

	public void appendName(StringBuilder builder, TransactionEnvironment env) throws EnvironmentException {
		Object[] parameters = env.getParameters();
		if (parameters == null || parameterIndex < 0 || parameterIndex >= parameters.length) {
			throw new EnvironmentException("parameter " + parameterIndex + " does not exist");
		}
		appendName(builder, parameters[parameterIndex]);
	}

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		super.read(context, in);
		parameterIndex = in.readInt();
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		super.write(context, out);
		out.writeInt(parameterIndex);
	}
}
