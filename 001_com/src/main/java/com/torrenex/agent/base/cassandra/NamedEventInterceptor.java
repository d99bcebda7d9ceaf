package com.torrenex.agent.base.cassandra;

import com.torrenex.agent.base.flags.BaseInterceptor;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.interception.Span;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.support.ProbeStateThreadLocal;

/**
 * Base of the built-in probes that record one named event per intercepted call, the way
 * JndiInterceptor does: begin pushes the event at the call's entry, end records and submits it at
 * the exit, discard drops it when the call throws.
 */
abstract class NamedEventInterceptor extends BaseInterceptor {
	private final ProbeStateThreadLocal threadState = new ProbeStateThreadLocal();
	private final int kind;

	NamedEventInterceptor(int kind) {
		super(true);
		this.kind = kind;
	}

	protected void begin(String text) {
		if (contextImpl.isSuspended()) {
			ProbeStateThreadLocal.ThreadState ts = (ProbeStateThreadLocal.ThreadState) threadState.get();
			if (ts.enter()) {
				NamedEvent event = new NamedEvent(contextImpl, text, kind);
				ErrorReporter.finishMetric(contextImpl, event);
				ts.probe = event;
			}
		}
	}

	protected void end(int index) {
		Metric p = threadState.pop();
		if (p != null) {
			p.open(contextImpl);
			contextImpl.recordEvent((Span) p);
			contextImpl.addChild(contextImpl.createIndexedPayload(p, index, null));
		}
	}

	protected void discard() {
		threadState.pop();
	}

	/**
	 * toString of application objects may throw; that must not break the intercepted call.
	 */
	static String describe(Object o) {
		try {
			return o == null ? "<null>" : o.toString();
		} catch (Throwable t) {
			return "<exception in toString>";
		}
	}

	private static class NamedEvent extends Metric {
		private final int kind;

		NamedEvent(ProbeContext context, String text, int kind) {
			super(context, text);
			this.kind = kind;
		}

		@Override
		public int getKind() {
			return kind;
		}
	}
}
