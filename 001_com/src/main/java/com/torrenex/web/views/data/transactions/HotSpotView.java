package com.torrenex.web.views.data.transactions;

import com.torrenex.web.views.data.common.transactiontree.TransactionTreeProvider;

/**
 * Base for tree providers that present hot spots.
 */
public abstract class HotSpotView<T> extends TransactionTreeProvider<T> {

    protected HotSpotView() {
        super();
    }

    @Override
    public String getLabel() {
        // Every subclass shares this label unless it overrides it; the tree provider only adds a
        // name and its own items.
        return "Hot Spot";
    }

}
