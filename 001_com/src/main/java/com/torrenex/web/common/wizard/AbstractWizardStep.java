/*
 * Wizard step base that creates its content lazily on first request and hands the back and forward
 * bookkeeping for branches to a StepNavigator bound to this step.
 */
package com.torrenex.web.common.wizard;

import com.torrenex.web.common.UiUtils;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;

public abstract class AbstractWizardStep implements ExtendedWizardStep {

	private Component content;
	private StepNavigator navigator = new StepNavigator(this);
	
	protected AbstractWizardStep() {
	}
	
	protected abstract Component createContent();
	
	@Override
	public final Component getContent() {
		// Built once and cached, so every later call returns the same component.
		if (content == null) {
			content = createContent();
		}
		return content;
	}
	
	@Override
	public boolean onAdvance() {
		// The navigator finds the wizard through this step's content, so the content is created
		// first.
		ensureContent();
		return navigator.advance(true);
	}
	
	@Override
	public boolean onBack() {
		return navigator.back(true);
	}
	
	@Override
	public boolean isSkipped() {
		return false;
	}
	
	@Override
	public boolean isBranch() {
		return false;
	}
	
	protected void ensureContent() {
		if (content == null) {
			getContent();
		}
	}
	
	@Override
	public void onActivate() {
		navigator.activate();
		Component content = getContent();
		if (content instanceof ComponentContainer) {
			// After activation, focus moves to the first editable field of the step.
			UiUtils.focusFirstEditable((ComponentContainer) content);
		}
	}
}
