package com.torrenex.agent.instrument.definition.annotation;

import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.instrumentation.definition.InterceptionDefinition;

/**
 * Selects the methods that carry an annotation, given as a type descriptor ("Lpkg/Name;").
 * Implementing-only definitions apply to classes that inherit the annotation from a supertype.
 */
public class AnnotationDefinition extends InterceptionDefinition {
	private final boolean implementingOnly;
	private final TransactionType transactionType;

	public AnnotationDefinition(String annotationDescriptor, boolean includingSubclasses, boolean implementingOnly, TransactionType transactionType) {
		super(annotationDescriptor, includingSubclasses);
		this.implementingOnly = implementingOnly;
		this.transactionType = transactionType;
	}

	public String getAnnotationDescriptor() {
		return getClassName();
	}

	public boolean isImplementingOnly() {
		return implementingOnly;
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && implementingOnly == ((AnnotationDefinition) o).implementingOnly && transactionType == ((AnnotationDefinition) o).transactionType;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
