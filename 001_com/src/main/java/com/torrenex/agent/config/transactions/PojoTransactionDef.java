package com.torrenex.agent.config.transactions;

import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Transaction definition for a selected method, or for the methods of a selected class, of plain
 * Java objects.
 */
public class PojoTransactionDef extends MethodInterceptionTransactionDef {

	/**
	 * Whether one method or the methods of a class are intercepted.
	 */
	public enum InterceptionTarget {
		METHOD("Single method"), CLASS("All methods of a class");

		private final String verbose;

		private InterceptionTarget(String verbose) {
			this.verbose = verbose;
		}

		@Override
		public String toString() {
			return verbose;
		}
	}

	/**
	 * Which methods of a class are intercepted when subclasses are included.
	 */
	public enum MethodInterceptionMode {
		IMPLEMENTING_PUBLIC("Public methods of the class"), ALL_PUBLIC("All public methods, inherited ones included");

		private final String verbose;

		private MethodInterceptionMode(String verbose) {
			this.verbose = verbose;
		}

		@Override
		public String toString() {
			return verbose;
		}
	}

	private InterceptionTarget interceptionTarget = InterceptionTarget.METHOD;
	private boolean interceptSubclasses = false;
	private String methodName = "";
	private String methodSignature = "";
	private MethodInterceptionMode methodInterceptionMode = MethodInterceptionMode.IMPLEMENTING_PUBLIC;
	private boolean staticMethods = false;

	/**
	 * The class name, followed by the method name if there is one.
	 */
	public static String getDefaultName(String className, String methodName) {
		return methodName == null || methodName.isEmpty() ? className : className + "." + methodName;
	}

	@Override
	public String getAutomaticName() {
		return getDefaultName(getClassName(), interceptionTarget == InterceptionTarget.METHOD ? methodName : null);
	}

	/**
	 * The class the method is declared in; the class filter of a method definition.
	 */
	public String getDeclaringClassName() {
		return getClassName();
	}

	public void setDeclaringClassName(String declaringClassName) {
		setClassName(declaringClassName);
	}

	@BeanAccessor
	public InterceptionTarget getInterceptionTarget() {
		return interceptionTarget;
	}

	@BeanAccessor
	public void setInterceptionTarget(InterceptionTarget interceptionTarget) {
		InterceptionTarget oldValue = this.interceptionTarget;
		this.interceptionTarget = interceptionTarget;
		fireBeanChanged(oldValue, interceptionTarget);
	}

	@BeanAccessor
	public boolean isInterceptSubclasses() {
		return interceptSubclasses;
	}

	@BeanAccessor
	public void setInterceptSubclasses(boolean interceptSubclasses) {
		boolean oldValue = this.interceptSubclasses;
		this.interceptSubclasses = interceptSubclasses;
		fireBeanChanged(oldValue, interceptSubclasses);
	}

	@BeanAccessor
	public String getMethodName() {
		return methodName;
	}

	@BeanAccessor
	public void setMethodName(String methodName) {
		String oldValue = this.methodName;
		this.methodName = methodName;
		fireBeanChanged(oldValue, methodName);
	}

	@BeanAccessor
	public String getMethodSignature() {
		return methodSignature;
	}

	@BeanAccessor
	public void setMethodSignature(String methodSignature) {
		String oldValue = this.methodSignature;
		this.methodSignature = methodSignature;
		fireBeanChanged(oldValue, methodSignature);
	}

	@BeanAccessor
	public MethodInterceptionMode getMethodInterceptionMode() {
		return methodInterceptionMode;
	}

	@BeanAccessor
	public void setMethodInterceptionMode(MethodInterceptionMode methodInterceptionMode) {
		MethodInterceptionMode oldValue = this.methodInterceptionMode;
		this.methodInterceptionMode = methodInterceptionMode;
		fireBeanChanged(oldValue, methodInterceptionMode);
	}

	@BeanAccessor
	public boolean isStaticMethods() {
		return staticMethods;
	}

	@BeanAccessor
	public void setStaticMethods(boolean staticMethods) {
		boolean oldValue = this.staticMethods;
		this.staticMethods = staticMethods;
		fireBeanChanged(oldValue, staticMethods);
	}

	@Override
	public TransactionType getTransactionType() {
		return TransactionType.POJO;
	}

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		super.read(context, in);
		interceptionTarget = InterceptionTarget.valueOf(in.readUTF());
		interceptSubclasses = in.readBoolean();
		methodName = in.readUTF();
		methodSignature = in.readUTF();
		methodInterceptionMode = MethodInterceptionMode.valueOf(in.readUTF());
		staticMethods = in.readBoolean();
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		super.write(context, out);
		out.writeUTF(interceptionTarget.name());
		out.writeBoolean(interceptSubclasses);
		out.writeUTF(methodName);
		out.writeUTF(methodSignature);
		out.writeUTF(methodInterceptionMode.name());
		out.writeBoolean(staticMethods);
	}
}
