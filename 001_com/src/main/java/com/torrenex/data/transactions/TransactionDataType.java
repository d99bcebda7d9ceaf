package com.torrenex.data.transactions;

/**
 * The kinds of transaction data a cursor moves over.
 */
public enum TransactionDataType {
    TRANSACTION(false),
    OVERDUE(true),
    END_USER(false);

    private final boolean removeEmpty;

    TransactionDataType(boolean removeEmpty) {
        this.removeEmpty = removeEmpty;
    }

    /**
     * Whether tree nodes without values of this kind are dropped.
     */
    public boolean isRemoveEmpty() {
        return removeEmpty;
    }

    /**
     * The kind of stored data whose presence shows that data of this kind exist: overdue
     * transactions are recorded with the transaction trees.
     */
    public TransactionDataType getCurrentCheckType() {
        return this == OVERDUE ? TRANSACTION : this;
    }
}
