package com.torrenex.web.common.wizard;

import com.torrenex.vaadin.wizard.Wizard;
import com.torrenex.vaadin.wizard.WizardStep;
import com.torrenex.vaadin.wizard.event.WizardCompletedEvent;

import java.util.List;

/**
 * Wizard that adds steps only up to the first branch step, followed by a placeholder; later steps
 * are added once the branch is passed.
 */
public class BranchingWizard extends Wizard {

	public final static String NEXT_STYLE = "next";
	public final static String BACK_STYLE = "back";
	public final static String FINISH_STYLE = "finish";
	public final static String CANCEL_STYLE = "cancel";

	private List<? extends ExtendedWizardStep> originalSteps;
	private List<WizardStep> pendingSteps;
	private LinkMode savedLinkMode;

	public BranchingWizard(List<? extends ExtendedWizardStep> wizardSteps, LinkMode startingLinkMode) {
		originalSteps = wizardSteps;
		setLinkMode(startingLinkMode);
		addStepsFrom(wizardSteps, 0);
		addStyleName("custom-wizard");
		getNextButton().addStyleName(NEXT_STYLE);
		getBackButton().addStyleName(BACK_STYLE);
		getFinishButton().addStyleName(FINISH_STYLE);
		getCancelButton().addStyleName(CANCEL_STYLE);
	}

	public List<? extends ExtendedWizardStep> getOriginalSteps() {
		return originalSteps;
	}
	
	public void saveLinkMode() {
		// Saves the link mode because steps cannot be linked while the step list is incomplete.
		if (savedLinkMode == null) {
			savedLinkMode = currentLinkMode;
		}
	}
	
	public void restoreLinkMode() {
		if (savedLinkMode != null) {
			setLinkMode(savedLinkMode);
			savedLinkMode = null;
		}
	}

	@Override
	public void activateStep(WizardStep step) {
		super.activateStep(step);
		// Removes the steps dropped when revisiting a branch, only after the new step is active.
		if (pendingSteps != null) {
			for (WizardStep pendingStep : pendingSteps) {
				removeStep(pendingStep);
			}
			pendingSteps = null;
		}
	}
	
	/**
	 * Sets a list of steps to be removed when the next step is activated.
	 */
	public void setPendingSteps(List<WizardStep> pendingSteps) {
		this.pendingSteps = pendingSteps;
	}

	public void insertBranchPlaceholder() {
		saveLinkMode();
		// Linking is turned off while a placeholder stands in for the unknown later steps.
		setLinkMode(LinkMode.NONE);
		addStep(new BranchPlaceholderStep());
	}
	
	/**
	 * Adds a list of steps to the wizard.
	 * 
	 * @param stepList
	 *            The list of steps.
	 * @param index
	 *            The index of the first step to add.
	 * @return The first step added, or <em>null</em> if no step was added.
	 */
	public ExtendedWizardStep addStepsFrom(List<? extends ExtendedWizardStep> stepList, int index) {
		// Skipped steps are never added; with index beyond the list, nothing is added and null is
		// returned.
		boolean wasBranch = false;
		ExtendedWizardStep addedStep = null;
		for (int i = index; i < stepList.size(); i++) {
			ExtendedWizardStep step = stepList.get(i);
			if (!step.isSkipped()) {
				if (addedStep == null) {
					addedStep = step;
				}
				addStep(step);
				// stop after the first branch
				if (step.isBranch()) {
					insertBranchPlaceholder();
					wasBranch = true;
					break;
				}
			}
		}
		// With no branch left, the list is complete and the saved link mode comes back.
		if (!wasBranch) {
			restoreLinkMode();
		}
		return addedStep;
	}

	public void fireCompleted() {
		fireEvent(new WizardCompletedEvent(this));
	}
}
