/*
 * Keeps serializable counts of transactions by outcome, plus their summed time, and derives a
 * total and an average from them. The fields are protected so that subclasses can add to them
 * directly.
 */
package com.torrenex.data.dashboard;

import java.io.Serializable;

public class TransactionCount implements Serializable {

    /**
     * The time field is a sum across counted transactions, not a per-transaction value.
     */
    protected long normal, slow, verySlow, error, overdue, time;

    public TransactionCount(long normal, long slow, long verySlow, long error, long overdue, long time) {
        this.normal = normal;
        this.slow = slow;
        this.verySlow = verySlow;
        this.error = error;
        this.overdue = overdue;
        this.time = time;
    }

    public TransactionCount() {
    }

    // operations =======================================================================================================

    public long getNormal() {
        return normal;
    }

    public long getSlow() {
        return slow;
    }

    public long getVerySlow() {
        return verySlow;
    }

    public long getError() {
        return error;
    }

    public long getOverdue() {
        return overdue;
    }

    /**
     * Unlike the divisor in getAverageTime, this total includes overdue.
     */
    public long getTotalCount() {
        return normal + slow + verySlow + error + overdue;
    }

    public long getTime() {
        return time;
    }

    public long getAverageTime(boolean treatEmptyAsMissingValue) {
        // Overdue is left out of the divisor, and the division truncates, so a time of 1000 over 3
        // counts gives 333. When no counts exist, true returns 0 and false returns Long.MIN_VALUE,
        // which is the marker DashboardTimeline passes through unscaled.
        long totalCount = normal + slow + verySlow + error;
        return totalCount > 0
                ? time / totalCount
                : treatEmptyAsMissingValue ? 0 : Long.MIN_VALUE;
    }

    // Object ===========================================================================================================

    @Override
    public String toString() {
        return "TransactionCount{" +
                "normal=" + normal +
                ", slow=" + slow +
                ", verySlow=" + verySlow +
                ", error=" + error +
                ", overdue=" + overdue +
                ", time=" + time +
                '}';
    }

}
