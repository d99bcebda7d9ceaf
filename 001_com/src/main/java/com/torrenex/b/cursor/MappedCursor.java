package com.torrenex.b.cursor;

import com.torrenex.data.transactions.TorrenexCallSite;
import com.torrenex.data.transactions.TransactionTree;

import java.util.Map;

/**
 * A {@link TransactionCursorImpl} which aggregates multiple call sites with their call counts and times.
 */
public class MappedCursor extends TransactionCursorImpl {

    /**
     * The aggregated statistics per call site
     */
    protected Map<TorrenexCallSite, CallSiteStats> callSites;

    /**
     * The map is stored as given, not copied, so later changes by the caller show up here.
     */
    public MappedCursor (TransactionCursorImpl source, Map<TorrenexCallSite, CallSiteStats> callSites, CursorState state) {
        copyFrom(source);
        this.callSites = callSites;
        setState(state);
    }

    /**
     * Leaves callSites null; subclasses must set it before adding samples.
     */
    protected MappedCursor (CursorState state) {
        setState(state);
    }

    public Map<TorrenexCallSite, CallSiteStats> getCallSiteStats() {
        return callSites;
    }

    @Override
    public FilterType getFilterType() {
        return FilterType.ORIGIN;
    }

    /**
     * Applies a tree and a cursor to this mapped cursor; this implementation leaves it unchanged.
     */
    public MappedCursor apply (TransactionTree tree, TransactionCursorImpl cursor) {
        return this;
    }
}
