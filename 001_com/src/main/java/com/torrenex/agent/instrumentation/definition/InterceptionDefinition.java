package com.torrenex.agent.instrumentation.definition;

import com.torrenex.agent.base.interception.InterceptionMethod;

import java.util.Set;

/**
 * A transaction definition the weaver applies to the methods of a class: the class it names, the
 * methods it selects (null selects every method) and how the woven calls behave. Unlike
 * base.util.InterceptionDefinition, which describes one probed method and its callee, this one
 * selects a class.
 */
public abstract class InterceptionDefinition {
	private final String className;
	private final boolean includingSubclasses;
	private volatile Set<InterceptionMethod> definedMethods;

	protected InterceptionDefinition(String className, boolean includingSubclasses) {
		this.className = className;
		this.includingSubclasses = includingSubclasses;
	}

	/**
	 * The internal (slash-separated) class or annotation name the definition is registered under.
	 */
	public String getClassName() {
		return className;
	}

	public boolean isIncludingSubclasses() {
		return includingSubclasses;
	}

	public Set<InterceptionMethod> getDefinedMethods() {
		return definedMethods;
	}

	public void setDefinedMethods(Set<InterceptionMethod> definedMethods) {
		this.definedMethods = definedMethods;
	}

	/**
	 * Transactions nest per thread, so a woven method may enter again while its transaction runs.
	 */
	public boolean isReentrant() {
		return true;
	}

	/**
	 * Transaction exits do not pass the return value.
	 */
	public boolean isNoReturnValue() {
		return true;
	}

	/**
	 * Definitions are compared by what they select; the defined methods a match stores on the
	 * definition do not count.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		InterceptionDefinition other = (InterceptionDefinition) o;
		return includingSubclasses == other.includingSubclasses && className.equals(other.className);
	}

	@Override
	public int hashCode() {
		return className.hashCode() * 31 + (includingSubclasses ? 1 : 0);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" + className + (includingSubclasses ? "+" : "") + ", methods=" + definedMethods + "}";
	}
}
