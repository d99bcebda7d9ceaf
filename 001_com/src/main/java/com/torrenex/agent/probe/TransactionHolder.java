package com.torrenex.agent.probe;

import com.torrenex.agent.sampling.Transaction;

/**
 * A request span that remembers the transaction it was recorded in and whether that transaction
 * was sampled.
 */
public interface TransactionHolder {
	Transaction getContext();

	boolean isSampled();

	void setContext(Transaction context, boolean sampled);
}
