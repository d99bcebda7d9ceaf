/*
 * Creates integer fields for network ports and binds them to a form with a range check.
 */
package com.torrenex.web.common.form;

import com.torrenex.vaadin.IntegerField;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.Validator;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Setter;

import java.io.Serializable;

public class PortFieldUtil {
	
	/**
	 * Adds a validated port field to the form.
	 */
	public static <T> IntegerField addPortField(String id, String caption, AbstractForm<T, ?> form, ValueProvider<T, Integer> port, Setter<T, Integer> portSetter) {
		IntegerField portField = AbstractForm.createIntegerField(id, caption, 5, "Please enter a port", null);
		form.bindField(portField, port, portSetter, IntegerField.INTEGER_CONVERTER, (Serializable & Validator<Integer>) (value, context) -> {
			Integer portValue = value;
			// Null passes this check; any other value must lie in 1 to 65535, e.g. 0 or 65536
			// fails and 8080 passes.
			if (portValue != null && (portValue < 1 || portValue > 65535))
				return ValidationResult.error("Please enter a port between 1 and 65535");
			else
				return ValidationResult.ok();
		});		
		return portField;
	}
}
