package com.torrenex.vaadin.wizard.event;

import com.torrenex.vaadin.wizard.Wizard;

/**
 * Indicates that a Wizard has been cancelled.
 */
public class WizardCancelledEvent extends AbstractWizardEvent
{
	/**
	 * Carries no data beyond the source wizard.
	 */
	public WizardCancelledEvent(Wizard wizard)
	{
		super(wizard);
	}
}
