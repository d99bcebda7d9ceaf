package com.torrenex.data.vmdata;

import com.torrenex.data.base.Interval;
import com.torrenex.data.transactions.TransactionTreeInterval;

/**
 * The time span that sparklines and the dashboard show.
 */
public enum SparkLineRange {
    LAST_HOUR("Last hour", Interval.HOUR, TransactionTreeInterval.HOUR),
    LAST_DAY("Last day", Interval.DAY, TransactionTreeInterval.DAY);

    private final String caption;
    private final Interval rangeInterval;
    private final TransactionTreeInterval transactionTreeInterval;

    SparkLineRange(String caption, Interval rangeInterval, TransactionTreeInterval transactionTreeInterval) {
        this.caption = caption;
        this.rangeInterval = rangeInterval;
        this.transactionTreeInterval = transactionTreeInterval;
    }

    public Interval getRangeInterval() {
        return rangeInterval;
    }

    public TransactionTreeInterval getTransactionTreeInterval() {
        return transactionTreeInterval;
    }

    @Override
    public String toString() {
        return caption;
    }
}
