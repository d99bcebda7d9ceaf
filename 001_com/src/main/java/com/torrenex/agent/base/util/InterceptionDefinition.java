package com.torrenex.agent.base.util;

import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.interception2.InterceptionHandler;

import java.util.Set;

/**
 * An intercepted method together with how its callee is called: the target method of the callee
 * class, the arguments passed on enter and exit, and the loader context it needs. The one-letter
 * fields are read by the native side through the Field objects ProbeDispatcher2.registerFields
 * hands it, so they keep their names. The display name is the method signature, "*" for any.
 */
public class InterceptionDefinition extends InterceptionMethod implements Cloneable {
	/** Indices of the arguments passed on enter; null passes none to a target method and all of them, as one array, to the generic callee. */
	int[] H;
	/** Names of the parameters of the target method. */
	String[] J;
	/** Indices of the arguments passed with the return value on exit. */
	int[] I;
	/** Index of the argument the enter callee's result replaces, -1 for none. */
	int R = -1;
	/** Class name of the callee, slash-separated. */
	String O;
	/** Name of the callee's target method. */
	String N;
	/** Modifier flags of the definition. */
	int G;
	/** Id the probe dispatcher gives the definition. */
	int K;
	/** Index of the frame the exit is recorded at. */
	int S;
	/** Definitions intercepted on enter and on exit of this one. */
	InterceptionMethod[] T;
	InterceptionMethod[] U;

	private boolean capturesReturn;
	private ClassDefiner filter;
	private InterceptionHandler instrumentationTarget;
	private Set<InterceptionMethod> interceptedTypes;

	public InterceptionDefinition(String className, String methodName, String methodSignature, int flags) {
		super(className, methodName, methodSignature);
		this.G = flags;
	}

	/**
	 * Leaves the class name null, as InterceptionMethod's two-argument constructor does.
	 */
	public InterceptionDefinition(String methodName, String methodSignature, int flags) {
		this(null, methodName, methodSignature, flags);
	}

	/**
	 * Turns a definition made from a bare InterceptionMethod into one that passes all arguments to
	 * a method of any signature.
	 */
	public InterceptionDefinition normalize() {
		H = null;
		if (methodSignature == null) {
			methodSignature = "*";
		}
		return this;
	}

	public InterceptionDefinition copy() {
		try {
			return (InterceptionDefinition) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public InterceptionDefinition setTargetMethodName(String name) {
		N = name;
		return this;
	}

	public String getTargetMethodName() {
		return N;
	}

	public InterceptionDefinition setEnterParameterIndices(int... indices) {
		H = indices;
		return this;
	}

	public InterceptionDefinition passAllArguments() {
		return setEnterParameterIndices((int[]) null);
	}

	public int[] getEnterParameterIndices() {
		return H;
	}

	public InterceptionDefinition setReturnParameterIndices(int[] indices) {
		I = indices;
		return this;
	}

	public int[] getReturnParameterIndices() {
		return I;
	}

	public InterceptionDefinition setParameterNames(String... names) {
		J = names;
		return this;
	}

	public String[] getParameterNames() {
		return J;
	}

	public InterceptionDefinition useMethodId(int argumentIndex) {
		R = argumentIndex;
		return this;
	}

	public int getMethodIdIndex() {
		return R;
	}

	public InterceptionDefinition replaceArgument(int argumentIndex) {
		return useMethodId(argumentIndex);
	}

	public InterceptionDefinition setClassName(String className) {
		O = className;
		return this;
	}

	/**
	 * The callee's class name, unlike getClassName, which is the intercepted class.
	 */
	public String getCalleeClassName() {
		return O;
	}

	public int getFlags() {
		return G;
	}

	public void setFlags(int flags) {
		G = flags;
	}

	/*
	 * G reuses bits of the access flags: 0x100 is
	 * set when no return value is passed on, 0x400, 0x800 and 0x1000 when the enter, return and
	 * exception advice have no body (see TelemetryMethod).
	 */

	public boolean passesNoReturnValue() {
		return (G & 0x100) != 0;
	}

	public boolean hasEnterBody() {
		return (G & 0x400) == 0;
	}

	public boolean hasReturnBody() {
		return (G & 0x800) == 0;
	}

	public boolean hasExceptionBody() {
		return (G & 0x1000) == 0;
	}

	public boolean isNotAnnotation() {
		return (G & 0x2000) == 0;
	}

	public boolean isEnum() {
		return (G & 0x4000) != 0;
	}

	/**
	 * A definition that names no class is matched through its intercepted methods alone.
	 */
	public boolean isFinalWithoutClass() {
		return (G & 0x10) != 0 && getClassName() == null;
	}

	public boolean isUnchecked() {
		return (G & 0x10000) != 0;
	}

	public boolean hasSpecialFlag() {
		return (G & 0x20000) != 0;
	}

	public int getInterceptorId() {
		return K;
	}

	public InterceptionDefinition setInterceptorId(int id) {
		K = id;
		return this;
	}

	public InterceptionDefinition setExitIndex(int index) {
		S = index;
		return this;
	}

	public int getExitIndex() {
		return S;
	}

	public InterceptionMethod[] getEnterInterceptors() {
		return T;
	}

	public InterceptionDefinition setEnterInterceptors(InterceptionMethod... methods) {
		T = methods;
		return this;
	}

	public InterceptionDefinition setLeaveInterceptors(InterceptionMethod... methods) {
		U = methods;
		return this;
	}

	public InterceptionDefinition setCapturesReturn(boolean capturesReturn) {
		this.capturesReturn = capturesReturn;
		return this;
	}

	public boolean capturesReturnValue() {
		return capturesReturn;
	}

	/**
	 * The loader context the intercepted class needs.
	 */
	public InterceptionDefinition setFilter(ClassDefiner filter) {
		this.filter = filter;
		return this;
	}

	public ClassDefiner getFilter() {
		return filter;
	}

	/**
	 * The handler ProbeDispatcher2 calls on enter and exit.
	 */
	public InterceptionDefinition setInstrumentationTarget(InterceptionHandler target) {
		instrumentationTarget = target;
		return this;
	}

	public InterceptionHandler getInstrumentationTarget() {
		return instrumentationTarget;
	}

	public String getDisplayName() {
		return methodSignature;
	}

	public InterceptionDefinition setDisplayName(String displayName) {
		methodSignature = displayName;
		return this;
	}

	public Set<InterceptionMethod> getInterceptedTypes() {
		return interceptedTypes;
	}

	public InterceptionDefinition setInterceptedTypes(Set<InterceptionMethod> interceptedTypes) {
		this.interceptedTypes = interceptedTypes;
		return this;
	}
}
