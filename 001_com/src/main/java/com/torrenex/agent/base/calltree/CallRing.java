/*
 * Keeps the most recent calls up to a capacity in a growable array and folds older calls into one
 * summary node per kind. push appends until count reaches capacity, then overwrites an existing
 * slot. The displaced node is removed from the optional recordingMetrics map and handed to
 * addToEarlierCalls, which merges it into a summary stored at index capacity or beyond. count
 * keeps rising past capacity and decides which slot is overwritten next.
 */
package com.torrenex.agent.base.calltree;

import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.metrics.Metric;

import java.util.Map;

public class CallRing {
	public Metric[] nodes;
	public int count;
	public int capacity;

	public CallRing(int capacity) {
		// Starts at five slots whatever the capacity; push grows the array on demand.
		this.nodes = new Metric[5];
		this.capacity = capacity;
	}

	public CallRing(Metric node, int capacity, Map recordingMetrics) {
		this(capacity);
		push(node, recordingMetrics);
	}

	public void push(Metric node, Map recordingMetrics) {
		if (count >= capacity) {
			// Overwrites slots walking backwards: with capacity 3, count 3 gives index 2, count 4
			// gives 1, count 5 gives 0, and count 6 gives 2 again.
			var index = capacity - 1 - (count % capacity);
			var old = nodes[index];

			nodes[index] = node;

			if (recordingMetrics != null) {
				recordingMetrics.remove(old);
			}

			addToEarlierCalls(old);
		} else {
			if (nodes.length < count + 1) {
				// Doubling is capped at capacity + 2 to leave room for two summary slots; for
				// Integer.MAX_VALUE that sum would overflow, so the array just doubles.
				var newSize = capacity == Integer.MAX_VALUE
						? nodes.length * 2
						: Math.min(nodes.length * 2, capacity + 2);

				grow(newSize);
			}

			nodes[count] = node;
		}

		count++;
	}

	private void grow(int newSize) {
		var newNodes = new Metric[newSize];

		System.arraycopy(nodes, 0, newNodes, 0, nodes.length);
		nodes = newNodes;
	}

	// Slots past the capacity hold one summary node per kind for evicted calls.
	public void addToEarlierCalls(Metric evicted) {
		Metric earlier = null;

		if (nodes.length < capacity + 2) {
			grow(capacity + 2);
		}

		// Reuses the first summary slot with the evicted node's kind, or claims the first empty
		// slot it reaches before a match.
		for (var i = capacity; i < nodes.length && earlier == null; i++) {
			if (nodes[i] == null) {
				earlier = new CallRing.EarlierCalls(evicted.getKind());
				earlier.setHitCount(evicted.getHitCount());
				nodes[i] = earlier;
			} else if (nodes[i].getKind() == evicted.getKind()) {
				earlier = nodes[i];
			}
		}

		// Every summary slot holds another kind, so the array grows by one slot for this kind.
		if (earlier == null) {
			grow(nodes.length + 1);
			earlier = new CallRing.EarlierCalls(evicted.getKind());
			earlier.setHitCount(evicted.getHitCount());
			nodes[nodes.length - 1] = earlier;
		}

		earlier.add(evicted);
	}

	private static class EarlierCalls extends Metric {
		private int id;

		/**
		 * The id is returned as the kind, so summaries are matched by kind; the inherited count
		 * starts at zero.
		 */
		public EarlierCalls(int id) {
			super(ErrorReporter.descriptorFor("[Earlier calls]"));
			this.id = id;
			count = 0;
		}

		@Override
		public int getKind() {
			return id;
		}
	}
}
