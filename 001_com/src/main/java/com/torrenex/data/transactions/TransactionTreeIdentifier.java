package com.torrenex.data.transactions;

import com.torrenex.agent.config.transactions.TransactionType;

import java.util.Objects;

/**
 * A node of a transaction tree: the transaction and its policy type.
 */
public class TransactionTreeIdentifier extends TransactionInfo {
    private final int policyType;

    public TransactionTreeIdentifier(String name, TransactionType type, int policyType) {
        super(name, type);
        this.policyType = policyType;
    }

    public TransactionInfo getTransactionInfo() {
        return new TransactionInfo(getName(), getType());
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && ((TransactionTreeIdentifier) o).policyType == policyType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), policyType);
    }
}
