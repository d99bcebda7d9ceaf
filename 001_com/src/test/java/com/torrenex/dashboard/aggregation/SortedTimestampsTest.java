package com.torrenex.dashboard.aggregation;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class SortedTimestampsTest {

    @Test
    void keepsTimestampsSortedPastTheInitialCapacityAndDiscardsThePrefix() {
        SortedTimestamps timestamps = new SortedTimestamps();
        for (long t = 30; t > 0; t -= 2) {
            timestamps.add(t);
        }
        timestamps.add(5);
        assertEquals(16, timestamps.size());
        assertEquals(2, timestamps.findIndex(5));
        assertEquals(4, timestamps.findIndex(7));

        timestamps.discardBefore(timestamps.findIndex(26));
        assertArrayEquals(new long[] {26, 28, 30}, timestamps.toArray());
    }
}
