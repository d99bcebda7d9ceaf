package com.torrenex.agent.instrument.definition.annotation;

import com.torrenex.agent.config.transactions.TransactionType;

/**
 * Selects the methods of classes that carry an annotation; the transactions are named after the
 * class.
 */
public class ClassAnnotationDefinition extends AnnotationDefinition {

	public ClassAnnotationDefinition(String annotationDescriptor, boolean includingSubclasses, boolean implementingOnly, TransactionType transactionType) {
		super(annotationDescriptor, includingSubclasses, implementingOnly, transactionType);
	}

	public boolean isClassLevel() {
		return true;
	}

	/**
	 * A class annotation selects every method of the class, so no method set is needed first.
	 */
	public boolean isRequiringMethods() {
		return false;
	}
}
