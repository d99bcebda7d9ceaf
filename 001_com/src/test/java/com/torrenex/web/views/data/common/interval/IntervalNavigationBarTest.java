package com.torrenex.web.views.data.common.interval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.util.Direction;
import com.torrenex.web.views.data.common.timerange.IntervalProvider;
import com.torrenex.web.views.export.ExportButton;

import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;

class IntervalNavigationBarTest {

    private static final long NOW = 1_000_000_000L;
    private static final long HOUR = 3_600_000L;

    private static class Provider implements IntervalProvider<TelemetryInterval> {
        int reloads;

        @Override
        public Collection<TelemetryInterval> getIntervals() {
            return EnumSet.allOf(TelemetryInterval.class);
        }

        @Override
        public TelemetryInterval getInitialInterval() {
            return TelemetryInterval.THREE_HOURS;
        }

        @Override
        public ExportButton createExportHandler() {
            return null;
        }

        @Override
        public void updateData() {
            reloads++;
        }
    }

    private static class Bar extends IntervalNavigationBar<TelemetryInterval> {
        Bar(Provider provider) {
            super(provider);
        }

        @Override
        protected long getServerTime() {
            return NOW;
        }
    }

    /**
     * The window starts live at the current time; stepping back moves its end by one extent (half
     * with ctrl) and reloads, stepping forward past the current time makes it live again, and a
     * live window does not step forward.
     */
    @Test
    void steppingMovesTheWindowAndReturnsToLive() {
        Provider provider = new Provider();
        Bar bar = new Bar(provider);
        assertTrue(bar.isLive());
        assertEquals(NOW, bar.getEndTime());

        bar.updateTimeRangeLayout(Direction.PREVIOUS, false);
        assertFalse(bar.isLive());
        assertEquals(NOW - 3 * HOUR, bar.getEndTime());
        bar.updateTimeRangeLayout(Direction.PREVIOUS, true);
        assertEquals(NOW - 3 * HOUR - 3 * HOUR / 2, bar.getEndTime());
        assertEquals(2, provider.reloads);

        bar.updateTimeRangeLayout(Direction.NEXT, false);
        bar.updateTimeRangeLayout(Direction.NEXT, false);
        assertTrue(bar.isLive());
        assertTrue(bar.isAtLatestData());
        int reloads = provider.reloads;
        bar.updateTimeRangeLayout(Direction.NEXT, false);
        assertEquals(reloads, provider.reloads);
    }

    /**
     * Without older data (the data window the server allows ends there) the window does not step
     * back.
     */
    @Test
    void noStepBackBeyondTheAvailableData() {
        Provider provider = new Provider();
        Bar bar = new Bar(provider);
        bar.setPreviousDataAvailable(false);
        bar.updateTimeRangeLayout(Direction.PREVIOUS, false);
        assertTrue(bar.isLive());
        assertEquals(0, provider.reloads);
    }

    /**
     * Zooming picks the adjacent interval centred on the given time, stops at the shortest and
     * longest interval, and a centre near the current time keeps the window live.
     */
    @Test
    void zoomCentresTheAdjacentInterval() {
        Provider provider = new Provider();
        Bar bar = new Bar(provider);

        long centre = NOW - 10 * HOUR;
        bar.zoomInAt(new Date(centre));
        assertEquals(TelemetryInterval.EIGHTY_MINUTES, bar.getInterval());
        assertEquals(centre + TelemetryInterval.EIGHTY_MINUTES.getTimeExtent() / 2, bar.getEndTime());

        bar.zoomInAt(new Date(centre));
        assertEquals(TelemetryInterval.TEN_MINUTES, bar.getInterval());
        int reloads = provider.reloads;
        bar.zoomInAt(new Date(centre));
        assertEquals(TelemetryInterval.TEN_MINUTES, bar.getInterval());
        assertEquals(reloads, provider.reloads);

        bar.zoomOutAt(new Date(NOW - 20 * 60_000L));
        assertEquals(TelemetryInterval.EIGHTY_MINUTES, bar.getInterval());
        assertTrue(bar.isLive());
    }
}
