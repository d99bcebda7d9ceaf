/*
 * Adds flags for skipping a step and for pausing at a branch.
 */
package com.torrenex.web.common.wizard;

import com.torrenex.vaadin.wizard.WizardStep;

public interface ExtendedWizardStep extends WizardStep {
	
	boolean isSkipped();

	boolean isBranch();
}
