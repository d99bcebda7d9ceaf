/*
 * Single-method callback that receives an event of type T.
 */
package org.vaadin.addons.viewer.event;

@FunctionalInterface
public interface EventAction<T> {

	void fireEvent(T event);

}
