package com.torrenex.data.vmdata;

import com.torrenex.data.transactions.TransactionTreeInterval;

/**
 * The time spans a telemetry chart can show, with the transaction interval of its time line.
 */
public enum TelemetryInterval {
    TEN_MINUTES("10 minutes", 10 * 60_000L),
    EIGHTY_MINUTES("80 minutes", 80 * 60_000L),
    THREE_HOURS("3 hours", 3 * 3_600_000L),
    ONE_DAY("1 day", 86_400_000L),
    THREE_DAYS("3 days", 3 * 86_400_000L),
    THIRTY_DAYS("30 days", 30 * 86_400_000L);

    private final String caption;
    private final long timeExtent;

    TelemetryInterval(String caption, long timeExtent) {
        this.caption = caption;
        this.timeExtent = timeExtent;
    }

    public long getTimeExtent() {
        return timeExtent;
    }

    /**
     * The transaction window whose values make up one point of the time line. A method rather
     * than a field, because the two enums refer to each other.
     */
    public TransactionTreeInterval getTransactionTreeTimeLineInterval() {
        switch (this) {
            case TEN_MINUTES:
                return TransactionTreeInterval.MINUTE;
            case EIGHTY_MINUTES:
            case THREE_HOURS:
                return TransactionTreeInterval.TEN_MINUTE;
            case ONE_DAY:
            case THREE_DAYS:
                return TransactionTreeInterval.HOUR;
            default:
                return TransactionTreeInterval.DAY;
        }
    }

    @Override
    public String toString() {
        return caption;
    }
}
