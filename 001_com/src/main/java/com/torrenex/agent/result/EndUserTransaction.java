/*
 * Accumulates two pairs of totals for a named end-user transaction: transactionCount and
 * transactionDuration, plus the inherited count and duration. Averages guard against division by
 * zero, and the overhead percent compares the two averages. Sorting is by name and handles nulls.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.util.ClassNames;
import org.jetbrains.annotations.NotNull;

/**
 * Holds end user transaction information.
 *
 */
public class EndUserTransaction extends EndUserTransactionStats implements Comparable {

    private String name;

    private long transactionCount;

    private long transactionDuration;

    public EndUserTransaction() {
    }

    public EndUserTransaction(String name) {
        this.name = name;
    }

    /**
     * Adds to all four totals and returns this so calls can be chained.
     */
    public EndUserTransaction add(long transactionCount, long transactionDuration, long count, long duration) {
        this.transactionCount += transactionCount;
        this.transactionDuration += transactionDuration;
        this.count += count;
        this.duration += duration;
        return this;
    }

    public String getName() {
        return name;
    }

    public long getTransactionCount() {
        return transactionCount;
    }

    public long getTransactionDuration() {
        return transactionDuration;
    }

    public void addTransaction(long transactionCount, long transactionDuration) {
        this.transactionCount += transactionCount;
        this.transactionDuration += transactionDuration;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getAverageTransactionDuration() {
        // The divisor is at least 1, so a zero count returns the raw duration. Integer division
        // truncates, so 1000 over 3 gives 333.
        return transactionDuration / Math.max(1, getTransactionCount());
    }

    public long getAverageDuration() {
        return duration / Math.max(1, getCount());
    }

    public long getDurationOverheadPercent() {
        long transaction = getAverageTransactionDuration();
        long transactionPlusAgent = getAverageDuration();
        // A transaction average of 0 gives no baseline, so no overhead is reported (a negative
        // percent).
        if (transaction == 0) {
            return -1;
        }
        // For example, averages of 120 and 100 give 100 * 20 / 100 = 20. A smaller second average
        // gives a negative value, truncated toward zero.
        return (long) (100 * (float) (transactionPlusAgent - transaction) / transaction);
    }

    @Override
    public String toString() {
        return "EndUserTransaction{" +
                "name='" + name + '\'' +
                ", transactionCount=" + transactionCount +
                ", transactionDuration=" + transactionDuration +
                ", count=" + count +
                ", duration=" + duration +
                '}';
    }

    public int compareByName(@NotNull EndUserTransaction t) {
        return ClassNames.compareNullSafe(name, t.name);
    }

    /**
     * Throws ClassCastException for any object that is not an EndUserTransaction.
     */
    @Override
    public int compareTo(@NotNull Object o) {
        return compareByName((EndUserTransaction) o);
    }
}
