package com.torrenex.agent.config.transactions;

/**
 * Transaction definition for methods carrying the user's own annotations, in the classes its
 * package filter selects.
 */
public class CustomAnnotatedTransactionDef extends ClassFilterTransactionDef {

	@Override
	public TransactionType getTransactionType() {
		return TransactionType.ANNOTATED;
	}
}
