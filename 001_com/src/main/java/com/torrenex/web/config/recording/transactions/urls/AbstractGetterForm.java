/*
 * Base for element forms whose element has a getter chain. Subclasses call addGetterChainField
 * from their own createFields to add and bind that field.
 */
package com.torrenex.web.config.recording.transactions.urls;

import com.torrenex.agent.config.transactions.naming.AbstractGetterElement;
import com.torrenex.web.common.form.CheckedStringField;

public abstract class AbstractGetterForm<T extends AbstractGetterElement> extends ElementForm<T> {
	public static final String GETTER_CHAIN_KEY = "getterChain";

	protected void addGetterChainField() {
		// The field is both created and bound here, so calling this method twice would bind a
		// second field.
		bindField(createGetterChainField(), AbstractGetterElement::getGetterChain, AbstractGetterElement::setGetterChain, CheckedStringField.USED_VALUE_CONVERTER);
	}

	private CheckedStringField createGetterChainField() {
		return createSelectField(GETTER_CHAIN_KEY, "Getter chain", "Please enter a getter chain");
	}
}
