package com.torrenex.web.common.selector.edit;

import com.torrenex.agent.config.base.Bean;

/**
 * Supplies the form that edits a bean of a selector; the selector hands it the host of the bean
 * before the dialog opens.
 */
public interface EditFormBase<T extends Bean> {

	void setHost(SelectionHost<T> host);

	AbstractEditForm<?> getForm();
}
