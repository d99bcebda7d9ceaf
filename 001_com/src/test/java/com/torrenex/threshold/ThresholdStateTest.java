package com.torrenex.threshold;

import com.torrenex.agent.config.telemetry.TelemetryUnit;
import com.torrenex.data.config.thresholds.Threshold;
import com.torrenex.data.config.triggers.TimeUnit;
import com.torrenex.data.vmdata.PersistentTelemetryIdentifier;
import com.torrenex.data.vmdata.TelemetryType;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class ThresholdStateTest {

	private static final long MINUTE = TimeUnit.MINUTES.getNanos(1);

	private static final PersistentTelemetryIdentifier HEAP = new PersistentTelemetryIdentifier("heap", "used");

	private static Threshold threshold() {
		Threshold threshold = new Threshold();
		threshold.setTelemetryIdentifier(HEAP);
		threshold.setUpperBound(5);
		threshold.setUpperBoundUnitLevel(1); // 5 kB
		threshold.setLowerBoundEnabled(true);
		threshold.setLowerBound(10);
		return threshold;
	}

	@Test
	void boundCrossedForTheMinimumTimeRaisesASample() {
		TelemetryType type = new TelemetryType(HEAP, "Heap", TelemetryUnit.BYTES, true);
		ThresholdState state = new ThresholdState(threshold(), type, Long.MIN_VALUE);
		assertNull(state.evaluate(1, 5000, 0));
		assertNull(state.evaluate(2, 5001, 0));
		assertNull(state.evaluate(3, 6000, MINUTE - 1));
		List<Sample> raised = state.evaluate(4, 7000, MINUTE);
		assertEquals(1, raised.size());
		assertEquals(HEAP, raised.get(0).getIdentifier().getTelemetryIdentifier());
		assertSame(type, raised.get(0).getTelemetry());

		assertNull(state.evaluate(5, 9, 2 * MINUTE));
		Sample lower = state.evaluate(6, 9, 3 * MINUTE).get(0);
		assertFalse(lower.isUpper());
	}

	/**
	 * A continuing violation raises again only after the inhibit time (one hour by default), and
	 * the last event passed in counts; a return to normal starts over.
	 */
	@Test
	void continuingViolationIsInhibitedUntilTheInhibitTimeHasPassed() {
		long lastEvent = -10 * MINUTE;
		ThresholdState state = new ThresholdState(threshold(), null, lastEvent);
		state.evaluate(0, 9000, 0);
		assertNull(state.evaluate(0, 9000, MINUTE));
		assertNull(state.evaluate(0, 9000, 49 * MINUTE));
		assertEquals(1, state.evaluate(0, 9000, 50 * MINUTE).size());
		assertNull(state.evaluate(0, 9000, 51 * MINUTE));

		state.evaluate(0, 100, 52 * MINUTE);
		state.evaluate(0, 9000, 53 * MINUTE);
		assertEquals(1, state.evaluate(0, 9000, 54 * MINUTE).size());
	}
}
