package com.torrenex.web.config.recording.transactions;

import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.agent.config.transactions.TransactionType;

/**
 * Placeholder definition at the top of the transaction tree under which the definitions of one
 * transaction type are shown; it is never saved.
 */
public class TransactionTypeNode extends TransactionDef {

	private final TransactionKind kind;

	public TransactionTypeNode(TransactionKind kind) {
		this.kind = kind;
	}

	public TransactionKind getKind() {
		return kind;
	}

	@Override
	public TransactionType getTransactionType() {
		return kind.getTransactionType();
	}

	@Override
	public String getAutomaticName() {
		return kind.toString();
	}
}
