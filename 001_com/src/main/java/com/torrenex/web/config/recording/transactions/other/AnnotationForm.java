package com.torrenex.web.config.recording.transactions.other;

import com.torrenex.agent.config.transactions.CustomAnnotatedTransactionDef;
import com.torrenex.web.config.recording.transactions.TransactionForm;

/**
 * First step of an annotated transaction definition: the annotation; the packages are chosen on the
 * filter step.
 */
public class AnnotationForm extends TransactionForm<CustomAnnotatedTransactionDef> {

	@Override
	protected void createFields() {
		bindField(createTextField("annotationClass", "Annotation class", "Please enter the annotation's fully qualified class name"),
				CustomAnnotatedTransactionDef::getAnnotationClass, CustomAnnotatedTransactionDef::setAnnotationClass);
	}
}
