package com.torrenex.web.views.data.common.timerange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.TelemetryInterval;

import org.junit.jupiter.api.Test;

class DataTriggersTest {

    /**
     * A newly opened view restores the range last chosen for its kind of interval: the latest
     * query wins, each interval class keeps its own, and a new session (clear) has none.
     */
    @Test
    void theLastRangePerIntervalClassIsRestored() {
        DataTriggers triggers = new DataTriggers();
        assertNull(triggers.getQuery(TransactionTreeInterval.class));

        triggers.trigger(TimeRangeQuery.of(TransactionTreeInterval.HOUR, 1_000L, false));
        triggers.trigger(TimeRangeQuery.of(TransactionTreeInterval.DAY, 5_000L, true));
        triggers.trigger(TimeRangeQuery.of(TelemetryInterval.THREE_HOURS, 7_000L, false));

        TimeRangeQuery<TransactionTreeInterval> query = triggers.getQuery(TransactionTreeInterval.class);
        assertEquals(TransactionTreeInterval.DAY, query.getInterval());
        assertTrue(query.isNow());
        assertEquals(5_000L, query.getEndTime());

        TimeRangeQuery<TelemetryInterval> other = triggers.getQuery(TelemetryInterval.class);
        assertEquals(TelemetryInterval.THREE_HOURS, other.getInterval());
        assertFalse(other.isNow());
        assertEquals(7_000L, other.getEndTime());

        triggers.clear();
        assertNull(triggers.getQuery(TransactionTreeInterval.class));
    }
}
