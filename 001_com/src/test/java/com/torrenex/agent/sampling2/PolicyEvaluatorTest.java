package com.torrenex.agent.sampling2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torrenex.agent.config.transactions.DurationType;
import com.torrenex.agent.config.transactions.Policy;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.sampling.SampleSource;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class PolicyEvaluatorTest {

	private static final long MS = 1000 * 1000;

	private static Policy millisPolicy() {
		Policy policy = new Policy();
		policy.setSlowValue(10);
		policy.setSlowDurationType(DurationType.MILLIS);
		policy.setVerySlowValue(50);
		policy.setVerySlowDurationType(DurationType.MILLIS);
		return policy;
	}

	/** Durations are classified against the millisecond thresholds; an error wins over any duration. */
	@Test
	void classifiesByDurationAndError() {
		PolicyEvaluator evaluator = new PolicyEvaluator(millisPolicy());
		SampleSource method = SampleSource.create("run", 2, 0);

		assertNull(evaluator.classify(null, 9 * MS, method));
		assertEquals(PolicyEventType.SLOW, evaluator.classify(null, 10 * MS, method));
		assertEquals(PolicyEventType.VERY_SLOW, evaluator.classify(null, 60 * MS, method));
		assertEquals(PolicyEventType.ERROR, evaluator.classify("java.io.IOException", 1, method));
	}

	/** Which thrown results count as errors follows the policy's flags. */
	@Test
	void usedErrorFollowsThePolicyFlags() {
		Policy policy = millisPolicy();

		assertEquals("java.lang.IllegalStateException", policy.getUsedError(new IllegalStateException()));
		assertEquals("java.lang.OutOfMemoryError", policy.getUsedError(new OutOfMemoryError()));
		assertNull(policy.getUsedError(new IOException()));
		assertNull(policy.getUsedError(500));

		policy.setCheckedExceptionAsError(true);
		policy.setRuntimeExceptionAsError(false);
		assertEquals("java.io.IOException", policy.getUsedError(new IOException()));
		assertNull(policy.getUsedError(new IllegalStateException()));
	}
}
