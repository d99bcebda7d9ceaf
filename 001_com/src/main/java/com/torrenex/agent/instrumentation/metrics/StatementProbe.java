/*
 * Records statement traces into slots 6 to 8 of the summed values. contextIfEnabled hands out the
 * thread's context only while the recorder is active, and createTrace keeps one reusable
 * QueryTrace per context. registerTrace records that trace with statementAggregator, and aggregate
 * averages the slots through JdbcProbe.computeAverages.
 */
package com.torrenex.agent.instrumentation.metrics;

import com.torrenex.agent.CallTreeRegistry;
import com.torrenex.agent.base.interception.Unit;
import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.cassandra.CassandraInterceptor;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.interception2.AbstractRecorder;
import com.torrenex.agent.probe.Aggregator;
import com.torrenex.agent.probe.ProbeRecorder;
import com.torrenex.agent.trace.MetricsContext;

/**
 * Interception that records statements.
 */
public class StatementProbe extends CassandraInterceptor implements Aggregator {
	@SuppressWarnings("serial")
	private static final MetricsContext.Aggregator statementAggregator = new MetricsContext.Aggregator() {
		@Override
		public void onRecorded(long[] meanValues, Metric counterMetric, boolean recorded) {
			// 6: recorded count, 7: unrecorded count, 8: summed execution time
			int index = recorded ? 6 : 7;
			meanValues[index] += counterMetric.getCount();

			// Timer metric
			meanValues[8] += counterMetric.getTimeOfKind(1);
		}
	};

	/**
	 * Set by setRecorder; contextIfEnabled and registerTrace use it.
	 */
	private ProbeRecorder recorder;

	public StatementProbe() {
		super(false);
	}

	@Override
	protected CassandraContext contextIfEnabled() {
		// The context is fetched first but returned only when the recorder is active; otherwise
		// the result is null.
		CassandraContext context = currentContext();
		if (recorder.isActive(CallTreeRegistry.getInstance().getThreadContext())) {
			return context;
		}
		else {
			return null;
		}
	}

	@Override
	protected QueryTrace createTrace(CassandraContext context, int trimStart, String uuid) {
		// The first trace is stored on the context and then reused through reuse.
		if (context.trace == null) {
			return (QueryTrace) (context.trace = new QueryTrace(contextImpl, trimStart, uuid, null));
		}
		else {
			return ((QueryTrace) context.trace).reuse(contextImpl, trimStart, uuid, null);
		}
	}

	@Override
	protected void registerTrace(CassandraContext context, QueryTrace trace) {
		recorder.recordStats(CallTreeRegistry.getInstance().getThreadContext(), trace, statementAggregator);
	}

	protected boolean isTracing() {
		return true;
	}

	protected boolean isResetPayload() {
		return false;
	}

	/**
	 * The same column ids as JdbcProbe, matching output indices 0, 1 and 2.
	 */
	@Override
	protected void addColumns(ProbeDescriptor def) {
		def.addBooleanColumnWithId("Executed Statements", true, "es", true);
		def.addColumn("Recorded Statements", Unit.PER_SECOND, 0, "er", true);
		def.addColumn("Unrecorded Statements", Unit.PER_SECOND, 0, "eu", true);

		def.setCategory("Average Statement Execution Time");
		def.addColumn("Average Statement Execution Time", Unit.MICROSECONDS, 0, "at", true);
	}

	@Override
	public void setRecorder(AbstractRecorder recorder) {
		super.setRecorder(recorder);
		this.recorder = (ProbeRecorder) recorder;
	}

	/**
	 * Example: slots 6=2, 7=2 and 8=400 give targets 0=2, 1=2 and 2=100.
	 */
	@Override
	public void aggregate(long[] sourceValues, long[] targetValues) {
		JdbcProbe.computeAverages(sourceValues, targetValues, 6, 7, 8);
	}
}
