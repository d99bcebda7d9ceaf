package com.torrenex.server.cache.series;

import com.torrenex.telemetry.Granularity;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MetricSeriesTest {

    @Test
    void sparklineOnlySeriesSkipsMissingValueMarkers() {
        MetricSeries sum = new MetricSeries(Granularity.TEN_SECONDS, MetricSeries.Mode.SPARKLINE_ONLY);
        sum.accumulate(5, false);
        sum.accumulate(Long.MIN_VALUE, false);
        assertEquals(5, sum.flush(1_000_000_000L));

        MetricSeries average = new MetricSeries(Granularity.TEN_SECONDS, MetricSeries.Mode.SPARKLINE_ONLY);
        average.accumulate(4, true);
        average.accumulate(Long.MIN_VALUE, true);
        assertEquals(4, average.flush(1_000_000_000L));
    }
}
