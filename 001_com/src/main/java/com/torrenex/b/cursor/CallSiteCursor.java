/*
 * Cursor narrowed to a given collection of call sites; it takes over the source cursor's position
 * and reports the CALL_SITE filter type.
 */
package com.torrenex.b.cursor;

import com.torrenex.data.transactions.TorrenexCallSite;

import java.util.Collection;

/**
 * A {@link TransactionCursorImpl} which refers to a collection of call sites.
 */
public class CallSiteCursor extends TransactionCursorImpl {
    private Collection<TorrenexCallSite> callSites;

    public CallSiteCursor (TransactionCursorImpl source, Collection<TorrenexCallSite> callSites) {
        copyFrom(source);
        // Must follow copyFrom, because that call is what brings over the source's multiSite flag;
        // before it the flag is still false and the state would always be SINGLE.
        setState(isMultiSite() ? CursorState.GROUP : CursorState.SINGLE);
        this.callSites = callSites;
    }

    public Collection<TorrenexCallSite> getCallSites() {
        return callSites;
    }

    @Override
    public FilterType getFilterType() {
        return FilterType.CALL_SITE;
    }
}
