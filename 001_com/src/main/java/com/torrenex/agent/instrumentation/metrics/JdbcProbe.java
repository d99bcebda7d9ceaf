/*
 * Records JDBC statement executions into summed slots. The inherited interceptor gets the thread's
 * state through currentState, reuses one SqlCall per state from createSqlCall, and passes each
 * execution to handleExecution. handleExecution labels it with the connection URL and records it.
 * aggregate turns the sums into counts and an average with computeAverages, which HttpProbe and
 * StatementProbe share.
 */
package com.torrenex.agent.instrumentation.metrics;

import com.torrenex.agent.CallTreeRegistry;
import com.torrenex.agent.AgentConfig;
import com.torrenex.agent.base.interception.Unit;
import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.cassandra.JdbcSupport;
import com.torrenex.agent.base.cassandra.StatementInterceptor;
import com.torrenex.agent.base.hook.jpa.query.StatementRecorder;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.interception2.AbstractRecorder;
import com.torrenex.agent.probe.Aggregator;
import com.torrenex.agent.probe.ProbeRecorder;
import com.torrenex.agent.trace.MetricsContext;

import java.util.Map;

/**
 * Interception that records JDBC statements.
 */
public class JdbcProbe extends StatementInterceptor implements Aggregator {
	/**
	 * Both settings are read once at class load: enablement follows jdbcReplaceDoubleQuotes,
	 * default true, and SQL parsing follows the jdbcKeepLiterals flag.
	 */
	private static final boolean replaceDoubleQuotes = AgentConfig.getBoolean("jdbcReplaceDoubleQuotes", true);
	private static final boolean keepLiterals = AgentConfig.getFlag("jdbcKeepLiterals");
	public static final String RECORDED_KEY = "er";
	public static final String UNRECORDED_KEY = "eu";

	@SuppressWarnings("serial")
	private static final MetricsContext.Aggregator statementAggregator = new MetricsContext.Aggregator() {
		@Override
		public void onRecorded(long[] meanValues, Metric counterMetric, boolean recorded) {
			// 0: recorded count, 1: unrecorded count, 2: summed execution time
			int index = recorded ? 0 : 1;
			meanValues[index] += counterMetric.getCount();

			// Timer metric
			meanValues[2] += counterMetric.getTimeOfKind(1);
		}
	};

	/**
	 * Set by setRecorder; currentState and handleExecution need it.
	 */
	private ProbeRecorder probeRecorder;

	public JdbcProbe(StatementRecorder recorder) {
		super(recorder);
	}

	@Override
	public void setRecorder(AbstractRecorder r) {
		super.setRecorder(r);

		probeRecorder = (ProbeRecorder) r;
	}

	/**
	 * Returns null when the recorder is not active for the current thread's context.
	 */
	@Override
	protected StatementState currentState() {
		StatementState state = getThreadState();

		if (probeRecorder.isActive(CallTreeRegistry.getInstance().getThreadContext())) {
			return state;
		}
		else {
			return null;
		}
	}

	@Override
	protected void handleExecution(StatementState state, SqlCall call, Object statement) {
		// The URL is cached per statement object in the context's user data. A failed lookup
		// stores "" so it isn't tried again, and a null statement records a null label.
		MetricsContext context = CallTreeRegistry.getInstance().getThreadContext();
		String url = null;
		if (statement != null) {
			Map cache = context.getUserData();
			url = (String) cache.get(statement);
			if (url == null) {
				try {
					url = JdbcSupport.getJdbcUrl(statement);
				}
				catch (Throwable t) {
					url = "";
				}
				cache.put(statement, url);
			}
		}
		probeRecorder.recordPayloadWithLabel(context, call, url, statementAggregator);
	}

	@Override
	protected boolean isEnabled() {
		return replaceDoubleQuotes;
	}

	@Override
	protected boolean supportsSqlParsing() {
		return keepLiterals;
	}

	/**
	 * The first call on a state stores a new SqlCall; later calls go through withDetails on the
	 * stored call instead of allocating.
	 */
	@Override
	protected SqlCall createSqlCall(String cql, String keySpace, StatementState state) {
		if (state.pendingCall == null) {
			return state.pendingCall = new SqlCall(contextImpl, cql, 1);
		}
		else {
			return state.pendingCall.withDetails(contextImpl, cql, 1);
		}
	}

	@Override
	public void aggregate(long[] sourceValues, long[] targetValues) {
		computeAverages(sourceValues, targetValues, 0, 1, 2);
	}

	/**
	 * @param values aggregator means
	 */
	public static void computeAverages(long[] values, long[] averages, int recordedIndex, int unrecordedIndex,
			int timerIndex) {
		computeAverages(values, averages, recordedIndex, unrecordedIndex, timerIndex,
				0, 1, 2);
	}
	
	/**
	 * Only counts above zero form the divisor; negative counts are copied but not summed. Example:
	 * recorded 4, unrecorded 0 and time 1000 give 250. Integer division truncates, and with no
	 * counts the average is Long.MIN_VALUE.
	 */
	public static void computeAverages(long[] values, long[] averages, int recordedIndex, int unrecordedIndex,
			int timerIndex, int recOut, int unrecOut, int avOut) {
		long rec = values[recordedIndex];
		long unrec = values[unrecordedIndex];
		long rect = values[timerIndex];
		averages[recOut] = rec;
		averages[unrecOut] = unrec;
		long c = 0;
		if (rec > 0) {
			c += rec;
		}
		if (unrec > 0) {
			c += unrec;
		}
		if (c > 0) {
			averages[avOut] = rect / c;
		}
		else {
			averages[avOut] = Long.MIN_VALUE;
		}
	}

	/**
	 * The ids er and eu come from RECORDED_KEY and UNRECORDED_KEY; StatementProbe writes the same
	 * ids as literals.
	 */
	@Override
	protected void describeColumns(ProbeDescriptor def) {
		def.addBooleanColumnWithId("Executed Statements", true, "es", true);
		def.addColumn("Recorded Statements", Unit.PER_SECOND, 0, RECORDED_KEY, true);
		def.addColumn("Unrecorded Statements", Unit.PER_SECOND, 0, UNRECORDED_KEY, true);
		def.setCategory("Average Statement Execution Time");
		def.addColumn("Average Statement Execution Time", Unit.MICROSECONDS, 0, "at", true);
	}
}
