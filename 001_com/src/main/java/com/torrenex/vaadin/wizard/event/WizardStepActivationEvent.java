package com.torrenex.vaadin.wizard.event;

import com.torrenex.vaadin.wizard.Wizard;
import com.torrenex.vaadin.wizard.WizardStep;

/**
 * Informs the {@link WizardProgressListener} that a new WizardStep has been activated.
 */
public class WizardStepActivationEvent extends AbstractWizardEvent
{
	private final WizardStep step;

	/**
	 * The step is stored as given, so a null step is passed through to listeners unchanged.
	 */
	public WizardStepActivationEvent(Wizard wizard, WizardStep step)
	{
		super(wizard);
		this.step = step;
	}

	public WizardStep getActivatedStep()
	{
		return step;
	}
}
