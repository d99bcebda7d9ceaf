package com.torrenex.web.common.selector.edit;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.web.common.form.AbstractForm;
import com.torrenex.web.common.selector.Selector;
import com.torrenex.web.common.form.WizardStep2;

/**
 * Form that edits the bean of a selection host, in a bean dialog or as a wizard step.
 */
public abstract class AbstractEditForm<T extends Bean> extends AbstractForm<T, WizardStep2> implements EditFormBase<T> {

	private SelectionHost<T> host;

	protected AbstractEditForm() {
	}

	@Override
	public void setHost(SelectionHost<T> host) {
		this.host = host;
	}

	public SelectionHost<T> getHost() {
		return host;
	}

	/**
	 * @return the bean of the host
	 */
	@Override
	public T getBean() {
		return host.getBean();
	}

	protected Selector<?> getSelector() {
		return host.getSelector();
	}

	/**
	 * @return whether the edited bean is being created, not changed; false without a selector
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected boolean isNewBean() {
		Selector selector = getSelector();
		return selector != null && selector.isNew(getBean());
	}

	@Override
	public AbstractEditForm<T> getForm() {
		return this;
	}

	/**
	 * Width of the dialog around the form, or null for the dialog's default.
	 */
	public String getDialogWidth() {
		return null;
	}
}
