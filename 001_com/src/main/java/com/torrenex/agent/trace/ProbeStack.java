/*
 * Keeps a stack of SampleSlot objects that are reused between pushes: push resets an existing slot
 * in place and allocates only when a level is reached for the first time, so deep nesting after
 * warm-up creates no new slots.
 */
package com.torrenex.agent.trace;

import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.agent.sampling2.PolicyEvaluator;
import com.torrenex.agent.sampling.Transaction;

import java.util.Arrays;

class ProbeStack {
	private SampleSlot[] frames = new SampleSlot[4];

	private int top = -1;

	public SampleSlot push(long startTime, long extra, Transaction transaction, PolicyEvaluator info, boolean async,
			TransactionDef transactionConfig, boolean postTest, boolean numericPostTest, String sql, int sqlType,
			Object parameterizedSql) {
		top++;
		if (top >= frames.length) {
			// top only grows by one per push, so one growth step always makes room.
			grow();
		}
		SampleSlot slot = frames[top];
		if (slot == null) {
			slot = new SampleSlot();
			frames[top] = slot;
		}
		// Every field of a reused slot is overwritten here, so nothing from its previous use
		// carries over.
		slot.reset(startTime, extra, transaction, info, async, transactionConfig, postTest, numericPostTest, sql, sqlType,
				parameterizedSql);
		return slot;
	}

	public void pop() {
		// Popping an empty stack does nothing, so top never goes below -1.
		if (top > -1) {
			top--;
		}
	}

	public SampleSlot peek() {
		if (top < 0) {
			return null;
		}
		return frames[top];
	}

	private void grow() {
		int length = frames.length;
		// Grows by half each time: 4 becomes 6, then 9, then 13.
		frames = Arrays.copyOf(frames, length + (length >> 1));
	}

	public int size() {
		return top + 1;
	}
	
	/**
	 * Reads the backing array directly; index should be below size(), since higher slots may hold
	 * data from earlier pushes or be null.
	 */
	public SampleSlot getFrame(int index) {
		return frames[index];
	}
}
