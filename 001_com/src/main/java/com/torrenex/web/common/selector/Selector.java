package com.torrenex.web.common.selector;

import com.welneria.framework.events.ChangeNotifier;
import com.torrenex.agent.config.base.Bean;
import com.torrenex.web.common.containers.DataContainer;
import com.torrenex.web.common.toolbarkit.ToolbarAction;
import com.vaadin.data.provider.DataProviderListener;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A selector is responsible for handling an item selection.
 * 
 * Besides methods used by the selector component itself, the selector provides a set of methods to handle the selection from the outside.
 * 
 * @param <T> the type of items handled by the selector
 */
public interface Selector<T extends Bean> extends ChangeNotifier {

	/** The action performed in an editor dialog */
	static enum SelectorAction {
		/**
		 * Each action carries the icon file name shown for it.
		 */
		CREATE("add.svg"),
		EDIT("edit.svg");

		private String imageName;

		private SelectorAction(String imageName) {
			this.imageName = imageName;
		}

		public String getImageName() {
			return imageName;
		}
	}

	/**
	 * @return the class of the bean
	 */
	Class<T> getItemClass();

	/**
	 * Returns the singular or plural type name, used in dialog titles and prompts.
	 */
	String getItemName(boolean plural);

	/**
	 * Adds a new bean by opening the editor for it.
	 */
	void addNew();

	/**
	 * Edit the selected bean.
	 * 
	 * @param selectedItem the selected bean
	 */
	void onEdit(T selectedItem);

	/**
	 * Edit the currently selected beans.
	 */
	void editSelected();

	/**
	 * Delete the selected beans.
	 */
	void deleteSelected();

	/**
	 * @return the selected items
	 */
	Set<T> getSelected();

	/**
	 * The item must not be null.
	 */
	void select(@NotNull T detailItem);

	void clearSelection();

	/**
	 * @return all detail items currently available in the selector
	 */
	Collection<T> getAllBeans();

	/**
	 * Returns a collection of beans related to the specified bean.
	 * 
	 * @param t the bean to find all related beans for
	 * @return the related beans
	 */
	Collection<T> getRelatedBeans(T t);

	/**
	 * Returns all beans as a list. The panel implementation copies them into a new list on each
	 * call.
	 */
	List<T> getBeanList();

	/**
	 * Add the specified bean to the view.
	 * 
	 * @param t the new bean to add
	 */
	void addBean(T t);

	/**
	 * Remove the specified bean from the view.
	 * 
	 * @param bean the bean to delete
	 */
	void deleteBean(T bean);

	/**
	 * @param t the bean to check
	 * @return {@code true} iff the currently managed beans contain {@code t}
	 */
	boolean containsBean(T t);

	/**
	 * Registers a listener for changes to the underlying data.
	 */
	void addDataListener(DataProviderListener<T> cacheUpdateListener);

	/**
	 * Submit the dialog for the given bean.
	 * 
	 * @param bean the bean changed or added
	 * @param action the action currently executed
	 */
	void onSubmit(T bean, SelectorAction action);

	/**
	 * Close the dialog for the given bean.
	 * 
	 * @param bean the dialog bean
	 * @param action the action currently performed
	 */
	void onClose(T bean, SelectorAction action);

	/**
	 * Dismiss the dialog for the given bean.
	 * 
	 * @param bean the bean for which the dialog is dismissed
	 * @param action the action currently performed
	 */
	void onDismiss(T bean, SelectorAction action);

	/**
	 * Focus the component.
	 */
	void focus();

	/**
	 * @param t the bean to check
	 * @return {@code true} iff the specified bean is new
	 */
	boolean isNew(T t);

	/**
	 * Notifies change listeners that the managed beans were added, changed or removed. With auto
	 * refresh, the panel saves first.
	 */
	void fireChanged();

	/**
	 * Register an action with the action manager of the panel.
	 * 
	 * @param action the action to register
	 */
	void registerAction(ToolbarAction action);

	/**
	 * Container holding the beans shown by the selector.
	 */
	DataContainer<T> getDataContainer();
}
