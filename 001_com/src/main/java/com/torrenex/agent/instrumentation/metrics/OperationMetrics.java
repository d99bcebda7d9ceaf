/*
 * Fills in the hooks of MongoInterceptor to record operations for the call-tree ProbeRecorder.
 * Every build hook funnels into operationEntry, which keeps one reusable TraceEntry per thread
 * context. publish hands that entry to the recorder together with STATS_ACCUMULATOR, which adds
 * counts and times into slots 3 to 5 of a value array that aggregate later averages. setRecorder
 * must run before currentContext or publish, since both dereference the stored recorder.
 */
package com.torrenex.agent.instrumentation.metrics;

import com.torrenex.agent.CallTreeRegistry;
import com.torrenex.agent.base.interception.Unit;
import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.cassandra.MongoInterceptor;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.interception2.AbstractRecorder;
import com.torrenex.agent.probe.Aggregator;
import com.torrenex.agent.probe.ProbeRecorder;
import com.torrenex.agent.trace.MetricsContext;

import java.util.List;

public class OperationMetrics extends MongoInterceptor implements Aggregator {

	public static final String RECORDED_KEY = "or";
	public static final String UNRECORDED_KEY = "ou";
	/**
	 * A recorded metric adds its count to slot 3 when lastLevel is true and to slot 4 otherwise,
	 * and every metric adds its kind-1 time to slot 5. For example, counts 2 and then 1, with
	 * lastLevel true and then false, give slot 3 = 2 and slot 4 = 1.
	 */
	private static final MetricsContext.Aggregator STATS_ACCUMULATOR = new MetricsContext.Aggregator() {
		@Override
		public void onRecorded(long[] vs, Metric metric, boolean lastLevel) {
			vs[lastLevel ? 3 : 4] += metric.getCount();
			vs[5] += metric.getTimeOfKind(1);
		}
	};
	private ProbeRecorder recorder;

	public OperationMetrics() {
		super(false);
	}

	@Override
	protected ThreadContext currentContext() {
		ThreadContext context = getThreadContext();
		// While the recorder is inactive for the current call-tree thread context, the interceptor
		// gets no context for this thread.
		if (!recorder.isActive(CallTreeRegistry.getInstance().getThreadContext())) {
			return null;
		}
		return context;
	}

	@Override
	protected void configureMetrics(ProbeDescriptor descriptor) {
		descriptor.addBooleanColumnWithId("Executed Operations", true, "eo", true);
		descriptor.addColumn("Recorded Operations", Unit.PER_SECOND, 0, RECORDED_KEY, true);
		descriptor.addColumn("Unrecorded Operations", Unit.PER_SECOND, 0, UNRECORDED_KEY, true);
		descriptor.setCategory("Average Operation Execution Time");
		descriptor.addColumn("Average Operation Execution Time", Unit.MICROSECONDS, 0, "at", true);
	}

	@Override
	public void setRecorder(AbstractRecorder recorder) {
		super.setRecorder(recorder);
		this.recorder = (ProbeRecorder) recorder;
	}

	@Override
	public void aggregate(long[] aggregated, long[] metrics) {
		// Slots 3, 4 and 5 are the recorded count, the unrecorded count and the summed time
		// written by STATS_ACCUMULATOR.
		JdbcProbe.computeAverages(aggregated, metrics, 3, 4, 5);
	}

	protected boolean isResetPayload() {
		return false;
	}
	
	@Override
	protected boolean isVerbose() {
		return true;
	}

	@Override
	protected void publish(ThreadContext context, TraceEntry traceEntry) {
		recorder.recordStats(CallTreeRegistry.getInstance().getThreadContext(), traceEntry, STATS_ACCUMULATOR);
	}

	@Override
	protected TraceEntry buildOperation(ThreadContext context, Object operation, StringBuilder recorded, int kind) {
		if (kind == 0) {
			// Kind 0 is labelled as a catch-all. For example, a recorded text of "find" becomes
			// "find other operations".
			recorded.append(" other operations");
		}
		return operationEntry(context, kind, recorded.toString());
	}

	@Override
	protected TraceEntry buildMessage(Object message, ThreadContext context, StringBuilder recorded) {
		return operationEntry(context, 3, recorded.toString());
	}

	@Override
	protected TraceEntry buildEntry(ThreadContext context, MongoAccessor accessor, Object collection, String entityName, Object attribute, int kind, String recorded) {
		return operationEntry(context, kind, recorded);
	}

	@Override
	protected TraceEntry buildBulkEntry(List partition, ThreadContext context, StringBuilder recorded) {
		return operationEntry(context, 3, recorded.toString());
	}

	private TraceEntry operationEntry(ThreadContext context, int operation, String recorded) {
		// The TraceEntry for a context is created on first use and reset in place afterwards.
		// Every build call therefore returns the same object and overwrites what the previous call
		// stored in it.
		if (context.traceEntry == null) {
			return context.traceEntry = new TraceEntry(contextImpl, operation, recorded, recorded, null);
		}
		return context.traceEntry.reset(contextImpl, operation, recorded, recorded, null);
	}
}
