/*
 * Binds the declaring class name of a PojoTransactionDef to the inherited class-name field, and
 * leaves the rest of the form abstract for subclasses.
 */
package com.torrenex.web.config.recording.transactions.other;

import com.torrenex.agent.config.transactions.PojoTransactionDef;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Setter;

public abstract class DeclaringClassField extends ClassSelectionForm<PojoTransactionDef> {
	/**
	 * Returned by getPropertyName, so it becomes the property that the class-name field is created
	 * for.
	 */
	public static final String DECLARING_CLASS_NAME_PROPERTY = "declaringClassName";
	@Override
	protected String getPropertyName() {
		return DECLARING_CLASS_NAME_PROPERTY;
	}

	@Override
	protected ValueProvider<PojoTransactionDef, String> createValueProvider() {
		return (PojoTransactionDef o) -> o.getDeclaringClassName();
	}

	@Override
	protected Setter<PojoTransactionDef, String> createSetter() {
		return (PojoTransactionDef o, String v) -> o.setDeclaringClassName(v);
	}

}
