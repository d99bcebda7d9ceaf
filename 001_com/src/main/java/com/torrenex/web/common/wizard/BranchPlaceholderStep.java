package com.torrenex.web.common.wizard;

import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.widgets.CompactLayout;
import com.vaadin.ui.Component;

/**
 * Placeholder step added after a branch; when activated, it forwards to its
 * target step if one has been set.
 */
public class BranchPlaceholderStep extends AbstractWizardStep {

	private ExtendedWizardStep target;

	@Override
	public String getCaption() {
		return "...";
	}

	@Override
	protected Component createContent() {
		return new CompactLayout();
	}

	@Override
	public void onActivate() {
		super.onActivate();
		if (target != null) {
			// Immediately forwards activation to the step that replaced it.
			UiUtils.getAncestor(getContent(), BranchingWizard.class).activateStep(target);
		}
	}

	public void setTarget(ExtendedWizardStep step) {
		this.target = step;
	}

}
