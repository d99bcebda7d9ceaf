package com.torrenex.vaadin.wizard.event;

import com.torrenex.vaadin.wizard.Wizard;

/**
 * Indicates that a Wizard has been completed.
 */
public class WizardCompletedEvent extends AbstractWizardEvent
{
	/**
	 * Carries no data beyond the source wizard.
	 */
	public WizardCompletedEvent(Wizard wizard)
	{
		super(wizard);
	}
}
