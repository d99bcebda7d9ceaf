/*
 * Contract for a component that shows beans held in a data container, through which callers read,
 * change or clear the selection and focus it.
 */
package com.torrenex.web.common.selector;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.web.common.containers.DataContainer;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface SelectionComponent<T extends Bean> {

	DataContainer<T> getContainer();

	Set<T> getSelectedItems();

	void select(@NotNull T t);

	/**
	 * Selects only the given bean, clearing any other selection.
	 */
	void selectExclusively(@NotNull T t);

	void deselectAll();

	void focus();
}
