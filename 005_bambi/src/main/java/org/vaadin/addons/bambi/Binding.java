/*
 * Package-private bind/unbind pair; ViewContainer calls bind on attach and unbind on detach.
 */
package org.vaadin.addons.bambi;

interface Binding
{
	void bind();
	
	void unbind();
}
