package com.torrenex.agent.config.transactions;

import java.util.List;

/**
 * Interface for objects able to provide transaction definitions.
 */
public interface TransactionDefProvider
{
    /**
     * Provide transaction definitions.
     * 
     * @return Transaction definitions
     */
    public List<TransactionDef> getTransactionDefs();
}
