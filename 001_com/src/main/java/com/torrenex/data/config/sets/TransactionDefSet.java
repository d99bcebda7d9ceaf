package com.torrenex.data.config.sets;

import com.torrenex.agent.config.transactions.TransactionDef;

import java.util.Collection;

public class TransactionDefSet extends AbstractSet<TransactionDef> {

    public TransactionDefSet() {
    }

    public TransactionDefSet(String name, Collection<? extends TransactionDef> items) {
        super(name, items);
    }
}
