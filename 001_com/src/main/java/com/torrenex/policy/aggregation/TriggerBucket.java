/*
 * Holds the policy handlers whose trigger matches one transaction name. It triggers each handler
 * with the summed count of the event types its trigger selects, and skips handlers whose sum is
 * zero.
 */
package com.torrenex.policy.aggregation;

import com.torrenex.alert.PolicyHandler;
import com.torrenex.heap.service.AgentContext;
import com.torrenex.data.vmdata.VM;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class TriggerBucket {

	/**
	 * Null until a matching handler is first found, so a name that no policy ever matched triggers
	 * nothing. After a refresh that finds no match, the list is left empty rather than null.
	 */
	private List<PolicyHandler> counters;

	TriggerBucket(Collection<PolicyHandler> counters, String name) {
		refresh(counters, name);
	}

	public void recordCounts(long flushTime, long fromTime, PolicyCounters counts, VM vm, AgentContext agentContext) {
		if (counters != null) {
			for (int i = 0; i < counters.size(); i++) {
				PolicyHandler c = counters.get(i);
				long count = counts.sumFor(c.getPolicyTrigger());
				if (count > 0) {
					c.triggerWith(flushTime, fromTime, count, vm, agentContext);
				}
			}
		}
	}

	public void refresh(Collection<PolicyHandler> counters, String name) {
		if (this.counters != null) {
			this.counters.clear();
		}
		for (PolicyHandler cnt: counters) {
			if (cnt.getPolicyTrigger().matches(name)) {
				if (this.counters == null) {
					this.counters = new ArrayList<>(2);
				}
				this.counters.add(cnt);
			}
		}
	}
}
