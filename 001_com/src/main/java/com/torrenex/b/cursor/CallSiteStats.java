package com.torrenex.b.cursor;

import com.torrenex.data.transactions.TorrenexCallSite;

import java.io.Serializable;

/**
 * Count and time of the calls that came in through one call site.
 */
public class CallSiteStats implements Serializable {
    private final TorrenexCallSite id;
    private long count;
    private long time;

    public CallSiteStats(TorrenexCallSite id) {
        this.id = id;
    }

    public void add(long count, long time) {
        this.count += count;
        this.time += time;
    }

    public TorrenexCallSite getId() {
        return id;
    }

    public long getCount() {
        return count;
    }

    public long getTime() {
        return time;
    }
}
