package com.torrenex.vaadin.wizard.event;

import com.torrenex.vaadin.wizard.Wizard;

/**
 * Indicates that the WizardStepSet has been changed.
 */
public class WizardStepSetChangedEvent extends AbstractWizardEvent
{
	/**
	 * Listeners must query the wizard for the new step set; the event carries none.
	 */
	public WizardStepSetChangedEvent(Wizard wizard)
	{
		super(wizard);
	}
}
