package com.torrenex.data.transactions;

import java.util.Date;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TransactionIntervalsTest {

    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;

    @Test
    void windowsStartAtMultiplesOfTheirExtent() {
        long time = 5 * HOUR + 23 * MINUTE + 17_000;
        assertEquals(5 * HOUR + 20 * MINUTE, TransactionTreeInterval.TEN_MINUTE.getFloorStartTime(time));
        assertEquals(5 * HOUR, TransactionTreeInterval.HOUR.getFloorStartTime(time));
        assertEquals(6 * HOUR, TransactionTreeInterval.HOUR.getNextStartTime(5 * HOUR));
        assertEquals(4 * HOUR, TransactionTreeInterval.HOUR.getPreviousStartTime(5 * HOUR));
        assertTrue(TransactionTreeInterval.TEN_MINUTE.isAligned(new Date(5 * HOUR + 20 * MINUTE)));
        assertFalse(TransactionTreeInterval.TEN_MINUTE.isAligned(new Date(5 * HOUR + 21 * MINUTE)));
        assertEquals(5 * HOUR, TransactionDataInterval.HOUR.getFloorStartTime(time));
    }

    @Test
    void storedIntervalsAreTheLargestThatFitTheWindow() {
        assertEquals(TransactionDataInterval.MINUTE, TransactionDataInterval.getUsedIntervals(TransactionTreeInterval.TEN_MINUTE, false, false).getLargeInterval());
        assertEquals(TransactionDataInterval.HOUR, TransactionDataInterval.getUsedIntervals(TransactionTreeInterval.HOUR, false, false).getLargeInterval());
        TransactionDataInterval.UsedIntervals latestDay = TransactionDataInterval.getUsedIntervals(TransactionTreeInterval.DAY, true, true);
        assertEquals(TransactionDataInterval.DAY, latestDay.getLargeInterval());
        assertEquals(TransactionDataInterval.MINUTE, latestDay.getSmallestInterval());
        assertTrue(TransactionDataInterval.HOUR.isSameLength(TransactionTreeInterval.HOUR));
        assertFalse(TransactionDataInterval.MINUTE.isSameLength(TransactionTreeInterval.TEN_MINUTE));
    }
}
