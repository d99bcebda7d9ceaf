package com.torrenex.vaadin.wizard.event;

import com.vaadin.event.SerializableEventListener;

/**
 * Listener interface that should be implemented for receiving
 * {@link WizardStepActivationEvent} or {@link WizardStepSetChangedEvent} event
 * notifications for a {@link Wizard}.
 */
public interface WizardProgressListener extends SerializableEventListener
{
	/**
	 * Informs the progress listener that the activeStep has been changed.
	 * 
	 * @param event The wizard step activation event.
	 */
	public void activeStepChanged(WizardStepActivationEvent event);

	/**
	 * Informs the progress listener that the stepSet has been changed for a
	 * wizard.
	 * 
	 * @param event The wizard step-set changed event.
	 */
	public void stepSetChanged(WizardStepSetChangedEvent event);

	/**
	 * Informs the progress listener that a wizard has been completed.
	 * 
	 * @param event The wizard completed event.
	 */
	public void wizardCompleted(WizardCompletedEvent event);

	/**
	 * Informs the progress listener that a wizard has been cancelled.
	 * 
	 * @param event The wizard cancelled event.
	 */
	public void wizardCancelled(WizardCancelledEvent event);
}
