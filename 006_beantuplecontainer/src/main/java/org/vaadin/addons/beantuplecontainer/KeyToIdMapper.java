/*
 * Interface for exposing a map from key values to integer ids, plus the property id used as the
 * key.
 */
package org.vaadin.addons.beantuplecontainer;

import java.util.Map;

public interface KeyToIdMapper {

	Map<Object, Integer> getKeyToId();
	Object getKeyPropertyId();
	
}
