package org.vaadin.addons.beantuplecontainer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Example: a KeyToIdMapper over an "email" key property, looked up by key.
 */
public class KeyToIdMapperExample {

	public static void main(String[] args) {
		Map<Object, Integer> keyToId = new LinkedHashMap<>();
		keyToId.put("ann@example.org", 1);
		keyToId.put("bob@example.org", 2);
		KeyToIdMapper mapper = new KeyToIdMapper() {
			public Map<Object, Integer> getKeyToId() {
				return keyToId;
			}

			public Object getKeyPropertyId() {
				return "email";
			}
		};
		System.out.println("key property: " + mapper.getKeyPropertyId());
		System.out.println("bob@example.org -> id " + mapper.getKeyToId().get("bob@example.org"));
		System.out.println("all: " + mapper.getKeyToId());
	}
}
