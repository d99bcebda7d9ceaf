/*
 * A step whose complete method the wizard dialog calls on finishing.
 */
package com.torrenex.web.common.wizard;

public interface CompletableStep extends ExtendedWizardStep {
	void complete();
}
