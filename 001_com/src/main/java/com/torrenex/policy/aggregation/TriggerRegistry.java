/*
 * Keeps the enabled threshold, policy and connection trigger handlers of one collector and routes
 * incoming data to them. PolicyVisitor counts transaction trees per transaction name and event
 * type, and each name's TriggerBucket then fires the matching policy handlers. Threshold samples
 * go to the handlers registered for their identifier, and connection counts go to every connection
 * tracker. Transaction trees and samples are also passed to the parent collector's recorder,
 * outside the lock. updateTriggers rebuilds the handler sets and keeps existing handlers wherever
 * the trigger is compatible; flushAll flushes the threshold and policy handlers.
 */
package com.torrenex.policy.aggregation;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.tree.ProcessedTransaction;
import com.torrenex.agent.sampling.TreeNode;
import com.torrenex.alert.PolicyHandler;
import com.torrenex.alert.ThresholdHandler;
import com.torrenex.alert.TriggerHandler;
import com.torrenex.alert.TriggerTracker;
import com.torrenex.cache.VmCacheNode;
import com.torrenex.heap.service.AgentContext;
import com.torrenex.threshold.Sample;
import com.torrenex.data.config.triggers.ConnectionTrigger;
import com.torrenex.data.config.triggers.DataTrigger;
import com.torrenex.data.config.triggers.PolicyTrigger;
import com.torrenex.data.config.triggers.ThresholdTrigger;
import com.torrenex.data.config.triggers.Trigger;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.VM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.GuardedBy;

public class TriggerRegistry {

	private final VmCacheNode collector;

	@GuardedBy ("this")
	private Map<String, TriggerBucket> buckets = new HashMap<>();

	/**
	 * Policy handlers keyed by trigger id. An empty map makes recordTransactions skip counting
	 * entirely.
	 */
	@GuardedBy ("this")
	private Map<Long, PolicyHandler> policyCounters = new HashMap<>();

	@GuardedBy ("this")
	private List<TriggerTracker> connectionCounters = new ArrayList<>();

	@GuardedBy ("this")
	private final ListMultimap<ThresholdIdentifier, ThresholdHandler> thresholdCounters = ArrayListMultimap.create();

	public TriggerRegistry(VmCacheNode collector) {
		this.collector = collector;
	}

	public void recordTransactions(ProcessedTransaction current, ProcessedTransaction pending, AgentContext
			agentContext, long flushTime, long fromTime, VM vm) {
		synchronized (this) {
			if (!policyCounters.isEmpty()) {
				PolicyVisitor v = new PolicyVisitor();
				current.visit(v);
				// The same visitor visits the pending tree with overdue set, so each named,
				// non-remote pending node adds to its name's OVERDUE count in the same map as the
				// current tree's counts.
				if (pending != null) {
					pending.visit(v.setOverdue(true));
				}
				for (Map.Entry<String, PolicyCounters> entry: v.getCounters().entrySet()) {
					getOrCreateBucket(entry.getKey()).recordCounts(flushTime, fromTime, entry.getValue(), vm,
							agentContext);
				}
			}
		}
		// Forwarding happens even when no policy exists here, so parents count the transactions
		// against their own triggers.
		if (collector.getParent() != null) {
			collector.getParent().getRecorder().recordTransactions(current, pending, agentContext, flushTime, fromTime, vm);
		}
	}

	private TriggerBucket getOrCreateBucket(String name) {
		return buckets.computeIfAbsent(name, key -> new TriggerBucket(policyCounters.values(), key));
	}

	public void recordEvent(long flushTime, long fromTime, Sample sample, VM vm, AgentContext agentContext) {
		List<ThresholdHandler> counters = null;
		synchronized (this) {
			// The handlers are copied under the lock and triggered outside it, so a concurrent
			// updateTriggers cannot change the list during iteration. Handlers removed by such an
			// update may still receive this sample.
			if (thresholdCounters.containsKey(sample.getIdentifier())) {
				counters = new ArrayList<>(thresholdCounters.get(sample.getIdentifier()));
			}
		}
		if (counters != null) {
			for (ThresholdHandler counter : counters) {
				counter.triggerWith(flushTime, fromTime, sample, vm, agentContext);
			}
		}
		if (collector.getParent() != null) {
			collector.getParent().getRecorder().recordEvent(flushTime, fromTime, sample, vm, agentContext);
		}
	}

	public synchronized void recordConnectionMetrics(long flushTime, long fromTime, int count, AgentContext agentContext) {
		for (TriggerTracker counter : connectionCounters) {
			counter.evaluate(flushTime, fromTime, count, agentContext);
		}
	}

	public synchronized void updateTriggers(List<Trigger> triggers) {
		ArrayListMultimap<ThresholdIdentifier, ThresholdHandler> newThresholds = ArrayListMultimap.create();
		Map<Long, PolicyHandler> newPolicies = new HashMap<>();
		List<TriggerTracker> newConnections = new ArrayList<>();
		for (Trigger trigger: triggers) {
			// Disabled triggers get no handler, so the replacement below drops them; each enabled
			// trigger is cloned before use.
			if (trigger.isEnabled()) {
				trigger = trigger.clone();
				if (trigger instanceof ThresholdTrigger) {
					ThresholdTrigger tt = (ThresholdTrigger)trigger;
					ThresholdHandler cnt = null;
					for (ThresholdHandler current: thresholdCounters.get(tt.getThresholdIdentifier())) {
						DataTrigger old = current.getDataTrigger();
						// An existing threshold handler is reused, with its trigger replaced, only
						// when the ids match and the counter type is identical. A null id on
						// either side never matches, so such triggers always get a new handler.
						if (old.getId() != null && old.getId().equals(tt.getId()) && old.isIdenticalCounterType (tt)) {
							cnt = current;
							cnt.setTrigger(tt);
							break;
						}
					}
					if (cnt == null) {
						cnt = new ThresholdHandler(tt, collector);
					}
					newThresholds.put(tt.getThresholdIdentifier(), cnt);
				} else if (trigger instanceof PolicyTrigger) {
					PolicyTrigger pt = (PolicyTrigger)trigger;
					PolicyHandler cnt = policyCounters.get(pt.getId());
					// A policy handler is kept only when its current trigger reports the new
					// trigger as replaceable; otherwise a new handler starts from scratch.
					if (cnt == null || !cnt.getPolicyTrigger().isReplaceable(pt)) {
						cnt = new PolicyHandler(pt, collector.getVm());
					} else {
						cnt.setTrigger(pt);
					}
					newPolicies.put(pt.getId(), cnt);
				} else if (trigger instanceof ConnectionTrigger) {
					ConnectionTrigger ct = (ConnectionTrigger)trigger;
					TriggerTracker cnt = null;
					for (TriggerTracker current: connectionCounters) {
						ConnectionTrigger old = current.getTrigger();
						if (old.getId() != null && old.getId().equals(ct.getId()) && old.isIdenticalCounterType (ct)) {
							cnt = current;
							cnt.setTrigger(ct);
							break;
						}
					}
					if (cnt == null) {
						cnt = new TriggerTracker(ct, collector.getVm());
					}
					newConnections.add(cnt);
				}
			}
		}
		// The existing collections are emptied and refilled rather than replaced. Buckets are then
		// refreshed with the new policy handlers, so later counts reach only current policies.
		thresholdCounters.clear();
		thresholdCounters.putAll(newThresholds);
		policyCounters.clear();
		policyCounters.putAll(newPolicies);
		for (Map.Entry<String, TriggerBucket> entry: buckets.entrySet()) {
			entry.getValue().refresh(policyCounters.values(), entry.getKey());
		}
		connectionCounters.clear();
		connectionCounters.addAll(newConnections);
	}

	/**
	 * Connection trackers are not flushed here; only threshold and policy handlers are.
	 */
	public synchronized void flushAll(long time, long period, AgentContext agentContext) {
		for (TriggerHandler counter : thresholdCounters.values()) {
			counter.flush(time, period, agentContext);
		}
		for (TriggerHandler counter : policyCounters.values()) {
			counter.flush(time, period, agentContext);
		}
	}


	private class PolicyVisitor implements TreeNode.NodeVisitor {

		// set while visiting the pending tree, whose nodes count as overdue
		private boolean overdue;
		private Map<String, PolicyCounters> countersByName = new HashMap<>();

		@Override
		public boolean preVisit(TreeNode node) throws Exception {
			// visitTransaction returns true for every node.
			return visitTransaction((ProcessedTransaction) node);
		}

		@Override
		public void postVisit(TreeNode node) throws Exception {
			finishVisit((ProcessedTransaction) node);
		}

		public boolean visitTransaction(ProcessedTransaction node) throws Exception {
			// Nodes without a name and remote transactions add nothing. Other nodes add their
			// count under OVERDUE when visiting the pending tree, and otherwise under the type
			// mapped from the node's policy type. For example, a named local node with count 4 in
			// the pending tree adds 4 to that name's OVERDUE count.
			if (node.getName() != null && !TransactionType.isRemote(node.getTransactionType())) {
				getCounter(node.getName()).add(overdue ? PolicyEventType.OVERDUE : PolicyEventType.getByTransactionTreeType (node.getPolicyType()),
					node.getCount());
			}
			return true;
		}


		public void finishVisit(ProcessedTransaction node) throws Exception {
		}

		private PolicyCounters getCounter(String name) {
			return countersByName.computeIfAbsent(name, value -> new PolicyCounters());
		}

		public PolicyVisitor setOverdue(boolean value) {
			overdue = value;
			return this;
		}

		public Map<String, PolicyCounters> getCounters() {
			return countersByName;
		}
	}
}
