package com.torrenex.data.transactions;

import com.torrenex.agent.config.transactions.TransactionType;

import java.io.Serializable;
import java.util.Objects;

/**
 * A transaction by its name and type.
 */
public class TransactionInfo implements Serializable {
    private final String name;
    private final TransactionType type;

    public TransactionInfo(String name, TransactionType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public TransactionType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        TransactionInfo that = (TransactionInfo) o;
        return Objects.equals(name, that.name) && type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type);
    }

    @Override
    public String toString() {
        return name;
    }
}
