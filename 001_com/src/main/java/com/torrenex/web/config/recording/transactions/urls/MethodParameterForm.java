/*
 * Edits a method parameter element. Its fields are the index of the parameter, bound as an
 * integer, followed by the inherited getter chain field.
 */
package com.torrenex.web.config.recording.transactions.urls;

import com.torrenex.agent.config.transactions.naming.MethodParameterElement;
import com.torrenex.vaadin.IntegerField;

public class MethodParameterForm extends AbstractGetterForm<MethodParameterElement> {
	public static final String PARAMETER_INDEX_KEY = "parameterIndex";

	@Override
	protected void createFields() {
		// The integer converter links the field's text to the element's integer index.
		bindField(createParameterIndexField(), MethodParameterElement::getParameterIndex, MethodParameterElement::setParameterIndex,
				IntegerField.INTEGER_CONVERTER);
		addGetterChainField();
	}

	private IntegerField createParameterIndexField() {
		return createIntegerField(PARAMETER_INDEX_KEY, "Method parameter index", 2, "Please enter a method parameter index", null);
	}
}
