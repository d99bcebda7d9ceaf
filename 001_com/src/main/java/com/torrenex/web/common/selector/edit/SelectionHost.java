package com.torrenex.web.common.selector.edit;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.web.common.selector.Selector;

import java.util.List;

/**
 * Holds the bean an edit form or wizard step works on, the beans beside it and the selector that
 * opened the editor, and receives OK and cancel.
 */
public interface SelectionHost<T extends Bean> {

	/**
	 * @return the edited bean
	 */
	T getBean();

	/**
	 * @return all beans of the selector, for example to check that a name is not taken
	 */
	List<T> getItems();

	/**
	 * @return the selector that opened the editor, or null if there is none
	 */
	Selector<?> getSelector();

	void onOk();

	void onCancel();
}
