/*
 * Package-private contract taking a view, a model and a collection of Bindings.
 */
package org.vaadin.addons.bambi;

import java.util.Collection;

interface Wiring
{
	void wire(Object view, Object model, Collection<Binding> bindings);
}
