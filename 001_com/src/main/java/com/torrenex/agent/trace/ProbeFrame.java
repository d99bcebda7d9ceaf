/*
 * Ties a span handle to the optional transaction it was opened in, plus whether it was opened
 * asynchronously.
 */
package com.torrenex.agent.trace;

import com.torrenex.agent.base.probe.SpanHandle;
import com.torrenex.agent.sampling.Transaction;

import org.jetbrains.annotations.Nullable;

public class ProbeFrame extends SpanHandle {
	private final Transaction context;

	private final boolean async;

	public ProbeFrame(int id, @Nullable Transaction transaction, boolean async, long time) {
		// With no transaction the id passed up is 0.
		super(id, transaction == null ? 0 : transaction.getId(), 0L, time);
		this.context = transaction;
		this.async = async;
	}

	public Transaction getContext() {
		return context;
	}

	public boolean isAsync() {
		return async;
	}
}
