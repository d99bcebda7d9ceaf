/*
 * Lists the advice phases, each with a display name and a method prefix; toString gives the
 * display name, which AdviceGenerator appends to target method names.
 */
package com.torrenex.agent.base.advice;

public enum AdvicePhase {

	ENTER("Enter", "__ejt_i_enter_"),

	EXIT("Exit", "__ejt_i_exit_"),

	EXCEPTION("Exception", "__ejt_i_exception_"),

	PATCH("Patch", "__ejt_i_patch_");

	private final String displayName;

	private final String methodPrefix;

	AdvicePhase(final String displayName, final String methodPrefix) {
		this.displayName = displayName;
		this.methodPrefix = methodPrefix;
	}

	public String getMethodPrefix() {
		return methodPrefix;
	}

	@Override
	public String toString() {
		return displayName;
	}

}
