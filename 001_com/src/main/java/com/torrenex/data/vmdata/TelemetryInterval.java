package com.torrenex.data.vmdata;

import com.torrenex.data.transactions.TransactionTreeInterval;

/**
 * The time spans a telemetry chart can show, with the transaction interval of its time line.
 */
public enum TelemetryInterval {
    TEN_MINUTES("10 minutes", 10 * 60_000L, TransactionTreeInterval.MINUTE),
    EIGHTY_MINUTES("80 minutes", 80 * 60_000L, TransactionTreeInterval.TEN_MINUTE),
    THREE_HOURS("3 hours", 3 * 3_600_000L, TransactionTreeInterval.TEN_MINUTE),
    ONE_DAY("1 day", 86_400_000L, TransactionTreeInterval.HOUR),
    THREE_DAYS("3 days", 3 * 86_400_000L, TransactionTreeInterval.HOUR),
    THIRTY_DAYS("30 days", 30 * 86_400_000L, TransactionTreeInterval.DAY);

    private final String caption;
    private final long timeExtent;
    private final TransactionTreeInterval transactionTreeTimeLineInterval;

    TelemetryInterval(String caption, long timeExtent, TransactionTreeInterval transactionTreeTimeLineInterval) {
        this.caption = caption;
        this.timeExtent = timeExtent;
        this.transactionTreeTimeLineInterval = transactionTreeTimeLineInterval;
    }

    public long getTimeExtent() {
        return timeExtent;
    }

    public TransactionTreeInterval getTransactionTreeTimeLineInterval() {
        return transactionTreeTimeLineInterval;
    }

    @Override
    public String toString() {
        return caption;
    }
}
