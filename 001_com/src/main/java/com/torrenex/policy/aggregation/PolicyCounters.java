/*
 * Accumulates event counts per policy event type in one long per enum constant, indexed by
 * ordinal, and sums the types that a policy trigger selects. For example, a trigger matching slow
 * and error events, with SLOW at 3 and ERROR at 2, gives a sum of 5.
 */
package com.torrenex.policy.aggregation;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.data.config.triggers.PolicyTrigger;

class PolicyCounters {
	private static final int eventTypeCount = PolicyEventType.values().length;

	private long[] counts;

	public PolicyCounters() {
		counts = new long[eventTypeCount];
	}

	public void add(PolicyEventType type, long value) {
		counts[type.ordinal()] += value;
	}

	public long sumFor(PolicyTrigger ptrigger) {
		long value = 0;
		if (ptrigger.isNormal()) {
			value += counts[PolicyEventType.NORMAL.ordinal()];
		}
		if (ptrigger.isSlow()) {
			value += counts[PolicyEventType.SLOW.ordinal()];
		}
		if (ptrigger.isVerySlow()) {
			value += counts[PolicyEventType.VERY_SLOW.ordinal()];
		}
		if (ptrigger.isOverdue()) {
			value += counts[PolicyEventType.OVERDUE.ordinal()];
		}
		if (ptrigger.isError()) {
			value += counts[PolicyEventType.ERROR.ordinal()];
		}
		return value;
	}

}
