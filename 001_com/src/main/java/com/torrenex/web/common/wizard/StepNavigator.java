/*
 * Per-step helper that grows and trims a BranchingWizard's step list at branch points. Advancing
 * from a branch replaces the trailing placeholder with the next run of steps. Coming back to a
 * branch queues the later steps for removal and puts a placeholder back.
 */
package com.torrenex.web.common.wizard;

import com.torrenex.vaadin.wizard.WizardStep;
import com.torrenex.web.common.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StepNavigator {

	private ExtendedWizardStep step;
	/**
	 * True until the step is advanced from, and true again after going back to it; activate uses
	 * it to tell a first visit from a return.
	 */
	private boolean fresh;

	public StepNavigator(ExtendedWizardStep step) {
		this.step = step;
		this.fresh = true;
	}
	
	public boolean advance(boolean result) {
		if (!result) {
			return false;
		}
		if (step.isBranch()) {
			BranchingWizard wizard = getWizard();
			List<WizardStep> currentSteps = wizard.getSteps();
			// Requires the wizard's last step to be the placeholder added with this branch;
			// removing it lets the following steps be appended in its place.
			BranchPlaceholderStep placeholder = (BranchPlaceholderStep) currentSteps.get(currentSteps.size() - 1);
			wizard.removeStep(placeholder);
			List<? extends ExtendedWizardStep> originalSteps = wizard.getOriginalSteps();
			// Steps resume right after this step in the original list; for example, a branch at
			// index 2 continues from index 3 up to the next branch or the end.
			ExtendedWizardStep addedStep = wizard.addStepsFrom(originalSteps, originalSteps.indexOf(step) + 1);
			if (addedStep == null) {
				// When no unskipped steps remain, the wizard is completed and does not advance.
				wizard.fireCompleted();
				return false;
			}
			placeholder.setTarget(addedStep);
		}
		fresh = false;
		return true;
	}

	public boolean back(boolean result) {
		if (result) {
			fresh = true;
		}
		return result;
	}

	public void activate() {
		if (!fresh && step.isBranch()) {
			BranchingWizard wizard = getWizard();
			List<WizardStep> currentSteps = wizard.getSteps();
			// On a return visit, every step after this one is queued, in reverse order, for
			// removal when the next step activates, and a new placeholder is appended so that
			// advancing rebuilds the branch.
			ArrayList<WizardStep> pendingSteps = new ArrayList<WizardStep>(currentSteps.subList(currentSteps.indexOf(step) + 1, currentSteps.size()));
			Collections.reverse(pendingSteps);
			wizard.setPendingSteps(pendingSteps);
			wizard.insertBranchPlaceholder();
		}
	}

	private BranchingWizard getWizard() {
		return UiUtils.getAncestor(step.getContent(), BranchingWizard.class);
	}

}
