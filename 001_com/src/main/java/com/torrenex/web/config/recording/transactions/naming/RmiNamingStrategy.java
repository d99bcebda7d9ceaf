package com.torrenex.web.config.recording.transactions.naming;

import java.util.List;

/**
 * Naming of incoming RMI calls: class name, method name and method parameters.
 */
public class RmiNamingStrategy extends AbstractNamingForm {

	@Override
	protected void addElementTypes(List<UrlElementType> urlElementTypes) {
		urlElementTypes.add(UrlElementType.CLASS_NAME);
		urlElementTypes.add(UrlElementType.METHOD_NAME);
		urlElementTypes.add(UrlElementType.METHOD_PARAMETER);
		super.addElementTypes(urlElementTypes);
	}
}
