package com.torrenex.web.config.recording.transactions.naming;

import java.util.List;

/**
 * Naming of transactions that intercept classes: class name and method parameters.
 */
public class ClassNamingStrategy extends AbstractNamingForm {

	@Override
	protected void addElementTypes(List<UrlElementType> urlElementTypes) {
		urlElementTypes.add(UrlElementType.CLASS_NAME);
		urlElementTypes.add(UrlElementType.METHOD_PARAMETER);
		super.addElementTypes(urlElementTypes);
	}
}
