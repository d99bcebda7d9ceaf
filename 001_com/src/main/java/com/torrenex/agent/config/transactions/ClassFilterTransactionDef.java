package com.torrenex.agent.config.transactions;

import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.transactions.naming.ClassNameElement;
import com.torrenex.agent.config.transactions.naming.MethodParameterElement;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Transaction definition that selects classes by a class name filter.
 */
public abstract class ClassFilterTransactionDef extends WildcardTransactionDef {

	private String className = "";

	@BeanAccessor
	public String getClassName() {
		return className;
	}

	@BeanAccessor
	public void setClassName(String className) {
		String oldValue = this.className;
		this.className = className;
		fireBeanChanged(oldValue, className);
	}

	@Override
	protected String getFilter() {
		return className;
	}

	/**
	 * Transactions are named after the class by default.
	 */
	@Override
	public void initDefault() {
		super.initDefault();
		getNaming().getNamingElements().add(new ClassNameElement());
	}

	/**
	 * Appends the elements a class interception can resolve; the others go through the common
	 * path.
	 */
	protected static void classInterceptionAppendTransactionName(NamingElement element,
			ClassInterceptionTransactionEnvironment environment, StringBuilder builder) throws EnvironmentException {
		if (element instanceof ClassNameElement) {
			((ClassNameElement) element).appendName(builder, environment);
		} else if (element instanceof MethodParameterElement) {
			((MethodParameterElement) element).appendName(builder, environment);
		} else {
			commonAppendTransactionName(element, builder);
		}
	}

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		super.read(context, in);
		className = in.readUTF();
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		super.write(context, out);
		out.writeUTF(className);
	}

	/**
	 * The environment for class transaction name resolving.
	 */
	public static class ClassInterceptionTransactionEnvironment
			implements ClassNameElement.TransactionEnvironment, MethodParameterElement.TransactionEnvironment {

		private final String className;
		private final Object classLoader;
		private final Object[] parameters;

		public ClassInterceptionTransactionEnvironment(String className, Object classLoader, Object[] parameters) {
			this.className = className;
			this.classLoader = classLoader;
			this.parameters = parameters;
		}

		@Override
		public String getClassName() {
			return className;
		}

		public Object getClassLoader() {
			return classLoader;
		}

		@Override
		public Object[] getParameters() {
			return parameters;
		}

		@Override
		public String toString() {
			return className;
		}
	}
}
