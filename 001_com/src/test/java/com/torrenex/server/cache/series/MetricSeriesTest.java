package com.torrenex.server.cache.series;

import com.torrenex.server.telemetry.SampleRate;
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

    @Test
    void variableIntervalValueAfterAGapIsTheNewestSlot() {
        MetricSeries series = new MetricSeries(SampleRate.VARIABLE_INTERVAL, MetricSeries.Mode.BOTH);
        series.accumulate(3, false);
        series.flush(1_000_000_000L);
        series.accumulate(7, false);
        // three slots later
        assertEquals(7, series.flush(1_000_000_000L + 3 * SampleRate.VARIABLE_INTERVAL.getStepMillis() * 1_000_000L));
        assertEquals(7, series.getRollingSum().averageLast(1));
        assertEquals(Long.MIN_VALUE, series.getRollingSum().get(series.getRollingSum().size() - 2));
    }
}
