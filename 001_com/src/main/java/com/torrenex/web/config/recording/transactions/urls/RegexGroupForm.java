/*
 * Edits a regex group element, whose only field is the group index, bound through the integer
 * converter.
 */
package com.torrenex.web.config.recording.transactions.urls;

import com.torrenex.agent.config.transactions.naming.RegexGroupElement;
import com.torrenex.vaadin.IntegerField;

public class RegexGroupForm extends ElementForm<RegexGroupElement> {
	public static final String GROUP_INDEX_KEY = "groupIndex";

	@Override
	protected void createFields() {
		bindField(createGroupIndexField(), RegexGroupElement::getGroupIndex, RegexGroupElement::setGroupIndex,
				IntegerField.INTEGER_CONVERTER);
	}

	private IntegerField createGroupIndexField() {
		return createIntegerField(GROUP_INDEX_KEY, "Regular expression group index", 2, "Please enter a regular expression group index", null);
	}
}
