package com.torrenex.agent.interception;

import com.torrenex.agent.base.interception.InterceptionMethod;

import java.util.Set;

/**
 * What the weaver needs to know about one interception of a class: which methods it applies to
 * and which calls are woven into them.
 */
public abstract class InterceptionBase {

	/**
	 * Dotted name of the class the interception was made for.
	 */
	public abstract String getClassName();

	/**
	 * The methods the interception applies to, as name and descriptor; null applies it to all.
	 */
	public abstract Set<InterceptionMethod> getDefinedMethods();

	public abstract boolean isEnterInterceptable();

	public abstract boolean isExitInterceptable();

	/**
	 * Whether the exception path (catch-all handler) is woven.
	 */
	public abstract boolean isInstrumentable();

	/**
	 * Static methods are only woven for reentrant interceptions.
	 */
	public abstract boolean isReentrant();

	public abstract boolean isNoReturnValue();

	public abstract boolean isDefinedInTarget();

	public abstract boolean isStaticTarget();

	public boolean isExcludedMethod(InterceptionMethod method) {
		return false;
	}

	public boolean matchesAnyDefinedMethod(Set<InterceptionMethod> methods) {
		return false;
	}

	/**
	 * Whether the receiver is passed to the exit and exception calls.
	 */
	public boolean passesThis() {
		return false;
	}

	/**
	 * Interceptions of one method are woven in ascending order.
	 */
	public int getOrder() {
		return 0;
	}
}
