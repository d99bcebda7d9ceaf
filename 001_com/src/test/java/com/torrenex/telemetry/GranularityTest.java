package com.torrenex.telemetry;

import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryInterval;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GranularityTest {

    @Test
    void picksTheFinestGranularityThatFitsTheChart() {
        String heap = Telemetry.HEAP.getMainId();
        assertEquals(Granularity.TEN_SECONDS, Granularity.forInterval(TelemetryInterval.EIGHTY_MINUTES, heap));
        assertEquals(Granularity.TWO_MINUTES, Granularity.forInterval(TelemetryInterval.ONE_DAY, heap));
        assertEquals(Granularity.HALF_HOUR, Granularity.forInterval(TelemetryInterval.THREE_DAYS, heap));
        assertEquals(Granularity.THREE_HOURS, Granularity.forInterval(TelemetryInterval.THIRTY_DAYS, heap));
        for (TelemetryInterval interval : TelemetryInterval.values()) {
            assertTrue(Granularity.forInterval(interval, heap).countFor(interval) <= Granularity.MAX_VALUES);
        }
    }

    @Test
    void neverGoesFinerThanTheTelemetryIsSampled() {
        String transactions = Telemetry.TRANSACTIONS.getMainId();
        String probe = TorrenexProbe.values()[0].getTelemetryMainId();
        assertEquals(Granularity.TWO_MINUTES, Granularity.forMainId(transactions));
        assertEquals(Granularity.TWO_MINUTES, Granularity.forMainId(probe));
        assertEquals(Granularity.TEN_SECONDS, Granularity.forMainId(Telemetry.HEAP.getMainId()));
        assertEquals(Granularity.TWO_MINUTES, Granularity.forInterval(TelemetryInterval.TEN_MINUTES, transactions));
    }
}
