package com.torrenex.web.common.selector;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.web.common.selector.edit.SelectionHost;
import com.torrenex.web.common.selector.wizard.WizardStep2;
import com.torrenex.web.common.wizard.AbstractWizardStep;

/**
 * Wizard step bound to the selection host that openDialogWith sets on every step.
 */
public abstract class AbstractSelectorItem<T extends Bean> extends AbstractWizardStep implements WizardStep2<T> {

	private SelectionHost<T> context;

	protected AbstractSelectorItem() {
	}

	@Override
	public void setHost(SelectionHost<T> context) {
		this.context = context;
	}

	public SelectionHost<T> getContext() {
		return context;
	}

	/**
	 * Requires setHost to have been called; before that the context is null.
	 */
	public T getCurrentBean() {
		return getContext().getBean();
	}

	public void clear() {
	}

	/**
	 * Steps whose selector keeps its own changes write them into the bean here.
	 */
	@Override
	public void complete() {
	}
}
