package com.torrenex.agent.config.transactions;

/**
 * A definition the program makes itself rather than the user; it takes no policy
 * specializations.
 */
public abstract class SyntheticTransactionDef extends TransactionDef {
}
