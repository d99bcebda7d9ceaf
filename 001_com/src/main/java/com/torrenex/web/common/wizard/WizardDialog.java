/*
 * Dialog hosting a BranchingWizard built from the subclass's steps and listening to its events.
 * Cancelling dismisses the dialog. Completing calls complete on each CompletableStep still in the
 * wizard, then dismisses. Dialog width, wizard height, link mode and the narrow-browser threshold
 * can all be overridden.
 */
package com.torrenex.web.common.wizard;

import com.torrenex.vaadin.wizard.Wizard;
import com.torrenex.vaadin.wizard.WizardStep;
import com.torrenex.vaadin.wizard.event.WizardCancelledEvent;
import com.torrenex.vaadin.wizard.event.WizardCompletedEvent;
import com.torrenex.vaadin.wizard.event.WizardProgressListener;
import com.torrenex.vaadin.wizard.event.WizardStepActivationEvent;
import com.torrenex.vaadin.wizard.event.WizardStepSetChangedEvent;
import com.torrenex.web.common.dialog.FormDialog;
import com.vaadin.server.Page;
import com.vaadin.ui.VerticalLayout;

import java.util.List;

public abstract class WizardDialog extends FormDialog implements WizardProgressListener {

	private BranchingWizard wizard;

	protected WizardDialog() {
	}
	
	public BranchingWizard getWizard() {
		return wizard;
	}
	
	@Override
	protected void buildContent(VerticalLayout content) {
		wizard = new BranchingWizard(getSteps(), getLinkMode());
		wizard.setHeight(getWizardHeight());
		wizard.addListener(this);
		// Browsers narrower than the threshold, 400 pixels by default, get the compact wizard
		// layout.
		if (Page.getCurrent().getBrowserWindowWidth() < getMinBrowserWidth()) {
			getWizard().setCompact(true);
		}
		// The hook sees the wizard fully configured but not yet added to the dialog content.
		onWizardCreated(wizard);
		content.addComponent(wizard);
	}
	
	protected int getMinBrowserWidth() {
		return 400;
	}

	protected abstract List<? extends ExtendedWizardStep> getSteps();
	
	protected Wizard.LinkMode getLinkMode() {
		return Wizard.LinkMode.NONE;
	}

	protected void onWizardCreated(BranchingWizard wizard) {
	}
	
	@Override
	protected String getDefaultWidth() {
		return "50em";
	}

	protected String getWizardHeight() {
		return "30em";
	}

	@Override
	public void activeStepChanged(WizardStepActivationEvent event) {
	}

	@Override
	public void stepSetChanged(WizardStepSetChangedEvent event) {
	}

	@Override
	public void wizardCancelled(WizardCancelledEvent event) {
		dismiss();
	}

	@Override
	public void wizardCompleted(WizardCompletedEvent event) {
		// Completion can come from the wizard itself, or from StepNavigator when a branch has no
		// steps left.
		if (finishSteps()) {
			dismiss();
		}
	}

	private boolean finishSteps() {
		// Only steps currently in the wizard are completed, so skipped steps and steps on branches
		// not taken save nothing.
		for (WizardStep step : wizard.getSteps()) {
			if (step instanceof CompletableStep) {
				((CompletableStep)step).complete();
			}
		}
		// Always returns true, so completing the wizard always dismisses the dialog.
		return true;
	}

}
