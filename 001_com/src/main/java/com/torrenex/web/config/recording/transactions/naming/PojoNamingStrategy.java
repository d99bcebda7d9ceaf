package com.torrenex.web.config.recording.transactions.naming;

import java.util.List;

/**
 * Naming of intercepted methods: like RMI calls, plus the instance the method is called on.
 */
public class PojoNamingStrategy extends RmiNamingStrategy {

	@Override
	protected void addElementTypes(List<UrlElementType> urlElementTypes) {
		urlElementTypes.add(UrlElementType.INSTANCE_CLASS_NAME);
		urlElementTypes.add(UrlElementType.INSTANCE);
		super.addElementTypes(urlElementTypes);
	}
}
