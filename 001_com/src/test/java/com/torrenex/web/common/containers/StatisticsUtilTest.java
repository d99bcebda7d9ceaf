package com.torrenex.web.common.containers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class StatisticsUtilTest {

    /** Bar fractions divide by these totals, so a sum must add up all values, not take the largest. */
    @Test
    void sumsAreTotalsAndMaxIsTheLargest() {
        List<Long> values = Arrays.asList(3L, 7L, 5L);
        assertEquals(15L, StatisticsUtil.sum(values, v -> v));
        assertEquals(7L, StatisticsUtil.max(values, v -> v));
        assertEquals(0L, StatisticsUtil.sum(Collections.<Long>emptyList(), v -> v));

        List<Number> numbers = Arrays.asList(2L, 4L);
        assertEquals(6L, StatisticsUtil.sumLongs(numbers, Long.class, v -> v));
        // Every item is cast to the type, so an item of another type fails.
        List<Number> mixed = Arrays.asList(2L, 4);
        assertThrows(ClassCastException.class, () -> StatisticsUtil.sumLongs(mixed, Long.class, v -> v));
    }
}
