/*
 * Produces a ViewContainer around a view of the requested container class.
 */
package org.vaadin.addons.bambi;

import com.vaadin.ui.ComponentContainer;

public interface ViewFactory
{
	<T extends ComponentContainer> ViewContainer<T> materialize(Class<T> viewClass);
}
