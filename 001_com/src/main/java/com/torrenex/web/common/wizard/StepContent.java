package com.torrenex.web.common.wizard;

/**
 * Optional interface of a form that controls skipping, branching and preparation of its FormStep.
 */
public interface StepContent {
	boolean isBranchPoint();
	
	void prepare();
	
	boolean isSkipped();
	
	String getTitle();
}
