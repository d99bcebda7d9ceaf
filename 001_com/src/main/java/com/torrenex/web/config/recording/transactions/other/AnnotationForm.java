package com.torrenex.web.config.recording.transactions.other;

import com.torrenex.agent.config.transactions.CustomAnnotatedTransactionDef;
import com.torrenex.web.config.recording.transactions.TransactionForm;

/**
 * First step of an annotated transaction definition. The definition holds no annotation of its
 * own: the packages are chosen on the filter step, so this step has no fields.
 */
public class AnnotationForm extends TransactionForm<CustomAnnotatedTransactionDef> {

	@Override
	protected void createFields() {
	}
}
