/*
 * Public subtype of Binding; each ViewContainer holds one and rebuilds it after deserialization.
 */
package org.vaadin.addons.bambi;

public interface ViewBinding extends Binding
{
	
}
