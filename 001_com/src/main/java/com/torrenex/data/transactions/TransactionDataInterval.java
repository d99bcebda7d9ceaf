package com.torrenex.data.transactions;

import java.util.concurrent.TimeUnit;

/**
 * The intervals at which transaction trees are stored. Trees are recorded per minute and
 * merged into hours and days.
 */
public enum TransactionDataInterval {
    MINUTE(TimeUnit.MINUTES.toMillis(1)),
    HOUR(TimeUnit.HOURS.toMillis(1)),
    DAY(TimeUnit.DAYS.toMillis(1));

    private final long millis;

    TransactionDataInterval(long millis) {
        this.millis = millis;
    }

    public static TransactionDataInterval getRecordingInterval() {
        return MINUTE;
    }

    public long getMillis() {
        return millis;
    }

    public long getNanos() {
        return TimeUnit.MILLISECONDS.toNanos(millis);
    }

    public long getFloorStartTime(long time) {
        return time - Math.floorMod(time, millis);
    }

    public boolean isSameLength(TransactionTreeInterval interval) {
        return millis == interval.getTimeExtent();
    }

    /**
     * The stored intervals that make up a window: the largest that fits into it, and for the
     * latest window, whose last part is not merged yet, the recording interval.
     */
    public static UsedIntervals getUsedIntervals(TransactionTreeInterval interval, boolean groupNode, boolean latest) {
        TransactionDataInterval large = MINUTE;
        for (TransactionDataInterval dataInterval : values()) {
            if (dataInterval.millis <= interval.getTimeExtent()) {
                large = dataInterval;
            }
        }
        return new UsedIntervals(large, latest ? getRecordingInterval() : large);
    }

    public static class UsedIntervals {
        private final TransactionDataInterval largeInterval;
        private final TransactionDataInterval smallestInterval;

        UsedIntervals(TransactionDataInterval largeInterval, TransactionDataInterval smallestInterval) {
            this.largeInterval = largeInterval;
            this.smallestInterval = smallestInterval;
        }

        public TransactionDataInterval getLargeInterval() {
            return largeInterval;
        }

        public TransactionDataInterval getSmallestInterval() {
            return smallestInterval;
        }
    }
}
