/*
 * Traces Cassandra statement executions for two driver packages by hooking session execute methods
 * and request processors, then reading each statement's CQL text by reflection. On entry,
 * traceStatement, recordStatement or traceFlagged classifies the statement, extracts its text
 * through the thread's CassandraContext and hands it to a subclass's createTrace. An end call
 * (endTrace, traceEnd or wrapResult) later takes that trace out of the context, and valueFor
 * clears it as it does so. Synchronous ends open and register the trace at once, while wrapResult
 * reports completion later from a handler on the returned result. clearTrace and clearTraceOnError
 * only drop the kept trace so the next statement on the thread does not see it.
 */
package com.torrenex.agent.base.cassandra;

import com.torrenex.agent.base.PlatformSelector;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.interception.Unit;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.interception.MetaData;
import com.torrenex.agent.base.flags.BaseInterceptor;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.ResultCallback;
import com.torrenex.agent.base.util.reflect.ReflectiveLookup;

import java.lang.reflect.Method;

public abstract class CassandraInterceptor extends BaseInterceptor {
	/**
	 * KIND_SIMPLE and KIND_BOUND are the two kind values; the private aliases below reuse the same
	 * numbers, so KIND_NONE means simple and KIND_LEGACY means bound.
	 */
	public static final int KIND_SIMPLE = 0;

	public static final int KIND_BOUND = 1;

	private static final int KIND_NONE = KIND_SIMPLE;

	private static final int KIND_LEGACY = KIND_BOUND;

	/**
	 * Holds resolved driver accessor methods, one field per accessor; each read method passes the
	 * field's current value to resolveDeclaredMethod and stores the result back before invoking it
	 * on the given object.
	 */
	static class DriverMethods extends ReflectiveLookup {
		Method preparedStatementMethod = unsetMethod;
		Method queryStringMethod = unsetMethod;
		Method getPreparedStatementMethod = unsetMethod;
		Method getQueryMethod = unsetMethod;
		Method getQueryStringMethod = unsetMethod;

		public Object readPreparedStatement(boolean setAccessible, Object bs) {
			getPreparedStatementMethod = resolveDeclaredMethod(getPreparedStatementMethod, bs.getClass(), "getPreparedStatement");
			return invokeMethod(setAccessible, getPreparedStatementMethod, bs);
		}

		public Object readQuery(boolean setAccessible, Object ps) {
			getQueryMethod = resolveDeclaredMethod(getQueryMethod, ps.getClass(), "getQuery");
			return invokeMethod(setAccessible, getQueryMethod, ps);
		}

		public Object readQueryString(boolean setAccessible, Object ss) {
			// Same method name as readQuery, but kept in its own field because it is looked up on
			// the simple statement's class rather than a prepared statement's.
			getQueryStringMethod = resolveDeclaredMethod(getQueryStringMethod, ss.getClass(), "getQuery");
			return invokeMethod(setAccessible, getQueryStringMethod, ss);
		}

		public Object readStatement(boolean setAccessible, Object bs) {
			preparedStatementMethod = resolveDeclaredMethod(preparedStatementMethod, bs.getClass(), "preparedStatement");
			return invokeMethod(setAccessible, preparedStatementMethod, bs);
		}

		public Object readQueryText(boolean setAccessible, Object ps) {
			queryStringMethod = resolveDeclaredMethod(queryStringMethod, ps.getClass(), "getQueryString");
			return invokeMethod(setAccessible, queryStringMethod, ps);
		}
	}

	/**
	 * Per-thread state for one interceptor: the kept trace plus a DriverMethods accessor supplied
	 * through newAccessor.
	 */
	public static class CassandraContext extends BaseInterceptor.ThreadState<DriverMethods> {
		/** The statement trace a subclass's createTrace keeps for this thread. */
		public Object trace;

		private CassandraContext(BaseInterceptor requester) {
			super(requester);
		}

		/** Hands out the trace kept for the given interceptor once; the context no longer holds it. */
		public Object valueFor(CassandraInterceptor owner) {
			Object kept = trace;
			trace = null;
			return kept;
		}

		@Override
		protected DriverMethods newAccessor() {
			return createDriverMethods();
		}

		protected DriverMethods createDriverMethods() {
			return new DriverMethods();
		}

		/**
		 * Each ...Of method first reads without forcing accessibility; if that throws
		 * IllegalArgumentException it calls accessorFor again with true and retries with
		 * setAccessible true. Other exceptions reach the caller.
		 */
		public Object preparedStatementOf(Object boundStatement) {
			try {
				return (accessorFor(boundStatement, false)).readPreparedStatement(false, boundStatement);
			} catch (IllegalArgumentException ex) {
				return (accessorFor(boundStatement, true)).readPreparedStatement(true, boundStatement);
			}
		}

		public Object queryOf(Object preparedStatement) {
			try {
				return (accessorFor(preparedStatement, false)).readQuery(false, preparedStatement);
			} catch (IllegalArgumentException ex) {
				return (accessorFor(preparedStatement, true)).readQuery(true, preparedStatement);
			}
		}

		public Object queryStringOf(Object selector) {
			try {
				return (accessorFor(selector, false)).readQueryString(false, selector);
			} catch (IllegalArgumentException ex) {
				return (accessorFor(selector, true)).readQueryString(true, selector);
			}
		}

		public Object statementOf(Object selector) {
			try {
				return (accessorFor(selector, false)).readStatement(false, selector);
			} catch (IllegalArgumentException ex) {
				return (accessorFor(selector, true)).readStatement(true, selector);
			}
		}

		public Object queryTextOf(Object selector) {
			try {
				return (accessorFor(selector, false)).readQueryText(false, selector);
			} catch (IllegalArgumentException ex) {
				return (accessorFor(selector, true)).readQueryText(true, selector);
			}
		}
	}

	/**
	 * Metric for one executed statement, labelled with its CQL text, prefixed by the descriptor's
	 * labelPrefix for the statement id when a descriptor is given; with meta null and text "SELECT
	 * * FROM t" the label is just that text.
	 */
	public static class QueryTrace extends Metric {
		private int statementId;
		private String statementText;

		public QueryTrace(ProbeContext parent, int statementId, String statementText, ProbeDescriptor meta) {
			super(parent, meta == null ? statementText : meta.getMeta().labelPrefix(statementId) + statementText);
			this.statementId = statementId;
			this.statementText = statementText;
		}

		int getStatementId() {
			return statementId;
		}
		/**
		 * -36 is also one of FlagMapping's known ids, whose default bit there is 0x2000.
		 */
		@Override
		public int getKind() {
			return -36;
		}

		/**
		 * The finally block clears the field after the return value is captured, so the first call
		 * returns the text and later calls return null until reuse sets it again.
		 */
		public String takeStatementText() {
			try {
				return statementText;
			} finally {
				statementText = null;
			}
		}

		/**
		 * Reuses this object in place; the stored text is replaced here, so takeStatementText
		 * returns the new text.
		 */
		public QueryTrace reuse(ProbeContext parent, int statementId, String statementText, ProbeDescriptor meta) {
			this.statementId = statementId;
			this.statementText = statementText;
			// Uses the constructor's label rule, so a reused trace is labelled as a fresh one
			// would be.
			bind(parent, meta == null ? statementText : meta.getMeta().labelPrefix(statementId) + statementText);
			return this;
		}
	}

	/**
	 * One ThreadLocal per interceptor instance: each thread gets its own CassandraContext, created
	 * on its first get with this interceptor as requester.
	 */
	private ThreadLocal<CassandraInterceptor.CassandraContext> contextLocal = new ThreadLocal<CassandraInterceptor.CassandraContext>() {
		@Override
		protected CassandraContext initialValue() {
			return newContext();
		}

		protected CassandraContext newContext() {
			return new CassandraContext(CassandraInterceptor.this);
		}
	};

	protected CassandraInterceptor(boolean alwaysRecord) {
		super(alwaysRecord);
	}

	/**
	 * Returns this thread's context only while contextImpl.isSuspended() is true, otherwise null;
	 * each entry hook treats null as "do not trace".
	 */
	protected CassandraContext contextIfEnabled() {
		if (contextImpl.isSuspended()) {
			return currentContext();
		}
		return null;
	}

	/**
	 * Unlike contextIfEnabled, always yields a context, so the end and clear methods can take out
	 * a kept trace whatever the isSuspended state.
	 */
	public CassandraContext currentContext() {
		return this.contextLocal.get();
	}

	@Override
	public MetaData getMetaData() {
		// Builds the "Cassandra" descriptor with two value labels; addColumns is a separate hook
		// so subclasses can change the columns.
		ProbeDescriptor meta = (ProbeDescriptor) MetaData.create("Cassandra")
			.setVisible(true)
			.setRequired(true)
			.setEditable(true)
			.setSortable(false);
		meta.setValues(new String[] {"Statement execution", "Prepared statement execution"});
		meta.setCollapsed(true);
		meta.setAlwaysShown(true);
		addColumns(meta);
		return meta;
	}

	protected void addColumns(ProbeDescriptor meta) {
		meta.addColumn("Executed Statements", Unit.PER_SECOND, 0, "es", true);
		meta.addColumn("Average Statement Execution Time", Unit.MICROSECONDS, 0, "at", true);
	}

	public InterceptionMethod[] getInterceptionMethods() {
		// These flags are shared by the Session, SessionManager and AbstractSession hooks, while
		// the two request-processor hooks each use their own value. Every entry passes only
		// parameter 0, the statement, on enter.
		int flags = 24832;
		return new InterceptionMethod[] {
				new InterceptionDefinition("com.datastax.driver.core.Session", "execute", "(Lcom/datastax/driver/core/Query;)Lcom/datastax/driver/core/ResultSet;", flags).setEnterParameterIndices(new int[] {0}).setTargetMethodName("execute_0"),
				new InterceptionDefinition("com.datastax.driver.core.Session", "executeAsync", "(Lcom/datastax/driver/core/Query;)Lcom/datastax/driver/core/ResultSetFuture;", flags).setEnterParameterIndices(new int[] {0}).setTargetMethodName("execute_1"),

				new InterceptionDefinition("com.datastax.driver.core.SessionManager", "execute", "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSet;", flags).setEnterParameterIndices(new int[] {0}).setTargetMethodName("execute_0"),
				new InterceptionDefinition("com.datastax.driver.core.SessionManager", "executeAsync", "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSetFuture;", flags).setEnterParameterIndices(new int[] {0}).setTargetMethodName("execute_1"),

				new InterceptionDefinition("com.datastax.driver.core.AbstractSession", "execute", "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSet;", flags).setEnterParameterIndices(new int[] {0}).setTargetMethodName("execute_0"),

				new InterceptionDefinition("com.datastax.oss.driver.internal.core.cql.CqlRequestSyncProcessor", "process", "(Lcom/datastax/oss/driver/api/core/cql/Statement;Lcom/datastax/oss/driver/internal/core/session/DefaultSession;Lcom/datastax/oss/driver/internal/core/context/InternalDriverContext;Ljava/lang/String;)Lcom/datastax/oss/driver/api/core/cql/ResultSet;", 8448).setEnterParameterIndices(new int[] {0}).setTargetMethodName("process"),
				new InterceptionDefinition("com.datastax.oss.driver.internal.core.cql.CqlRequestAsyncProcessor", "process", "(Lcom/datastax/oss/driver/api/core/cql/Statement;Lcom/datastax/oss/driver/internal/core/session/DefaultSession;Lcom/datastax/oss/driver/internal/core/context/InternalDriverContext;Ljava/lang/String;)Ljava/util/concurrent/CompletionStage;", 268443648).setEnterParameterIndices(new int[] {0}).setTargetMethodName("processAsync")
		};
	}

	/**
	 * Entry hook: classifies the statement by its runtime class, extracts its text, lets the
	 * subclass create and keep a trace, then passes it to ErrorReporter.finishMetric, all only
	 * when canStart allows it.
	 */
	public void traceStatement(Class<?> declaredClass, Object session, Object statement) {
		CassandraContext context = contextIfEnabled();
        if (context != null && context.canStart()) {
    		Class<?> type = statement.getClass();
    		int kind = detectDriver(type);
        	String statementText = statementText(context, kind, statement, type);
        	QueryTrace trace = createTrace(context, kind, statementText);
        	ErrorReporter.finishMetric(contextImpl, trace);
        }
	}

	/**
	 * Same steps as traceStatement, but the trace goes to contextImpl.recordEvent with this
	 * thread's threadContext instead of finishMetric.
	 */
	public void recordStatement(Class<?> declaredClass, Object session, Object statement) {
		CassandraContext context = contextIfEnabled();
        if (context != null && context.canStart()) {
    		Class<?> type = statement.getClass();
    		int kind = detectDriver(type);
        	String statementText = statementText(context, kind, statement, type);
        	QueryTrace trace = createTrace(context, kind, statementText);
        	contextImpl.recordEvent(context.threadContext, trace);
        }
	}

	/**
	 * Synchronous end: takes the kept trace (null if none was created or it was already taken),
	 * opens it against contextImpl, lets the subclass register it, then runs onTraceEnd; traceEnd
	 * repeats these steps.
	 */
	public void endTrace(Class<?> declaredClass) {
		CassandraContext context = currentContext();

		final QueryTrace trace = (QueryTrace)context.valueFor(this);
		if (trace != null) {
			trace.open(contextImpl);
			registerTrace(context, trace);
			onTraceEnd(context, trace);
		}
	}

	/**
	 * Must keep the trace in context.trace, since endTrace, traceEnd and wrapResult read it only
	 * through valueFor.
	 */
	protected abstract QueryTrace createTrace(CassandraContext context, int kind, String statementText);

	protected abstract void registerTrace(CassandraContext context, QueryTrace trace);

	/**
	 * Async end: the trace is removed from the context now, on the calling thread, and completion
	 * is reported later from the handler the platform attaches to the result. With no kept trace,
	 * result is returned unchanged.
	 */
	public Object wrapResult(Object result, Class<?> declaredClass, Class<?> serial) {
		CassandraContext context = currentContext();
		final QueryTrace trace = (QueryTrace)context.valueFor(this);
		if (trace != null) {
			result = PlatformSelector.getPlatform().registerCompletionHandler(result, new ResultCallback<QueryTrace>() {
				public void onResult(QueryTrace cookie, Object result) {
					// recording is checked when the result arrives, so nothing is reported if it
					// is false by then; onTraceEnd gets a null context here, so overrides must
					// accept null.
					if (recording) {
						ThreadContext.stampEnd(cookie);
						onTraceEnd(null, trace);
						contextImpl.finishEvent(cookie);
					}
				}

				public void onError(QueryTrace cookie, Throwable error) {
				}
			}, trace);
		}
		return result;
	}

	/**
	 * Error path: takes out and discards the kept trace so a later end call on this thread does
	 * not pick up this failed statement's trace.
	 */
	public void clearTrace(Throwable error, Class<?> declaredClass) {
		CassandraContext context = currentContext();
		context.valueFor(this);
	}

	/**
	 * Entry hook classified from arg2's runtime class through the Object overload of detectDriver;
	 * when value is 1 the trace's hit count is negated after finishMetric.
	 */
	public void traceFlagged(int value, Class<?> declaredClass, Object arg1, Object arg2) {
		CassandraContext context = contextIfEnabled();
        if (context != null && context.canStart()) {
        	int kind = detectDriver(arg2);
        	String statementText = formatStatement(context, kind, arg2);
        	QueryTrace trace = createTrace(context, kind, statementText);
        	ErrorReporter.finishMetric(contextImpl, trace);
        	if (value == 1) {
				trace.negateHitCount();
        	}
        }
	}

	public void traceEnd(int value, Class<?> declaredClass) {
		CassandraContext context = currentContext();

		final QueryTrace trace = (QueryTrace)context.valueFor(this);
		if (trace != null) {
			trace.open(contextImpl);
			registerTrace(context, trace);
			onTraceEnd(context, trace);
		}
	}

	public void clearTraceOnError(Throwable error, Class<?> declaredClass) {
		CassandraContext context = currentContext();
		context.valueFor(this);
	}

	/**
	 * Hook run after a trace ends; empty by default. context is null when called from wrapResult's
	 * completion handler.
	 */
	protected void onTraceEnd(CassandraContext context, QueryTrace trace) {
	}

	/**
	 * The Object overload checks for the legacy driver's BoundStatement and the Class overload for
	 * the oss driver's DefaultBoundStatement; anything else is KIND_NONE, which equals
	 * KIND_SIMPLE.
	 */
	private int detectDriver(Object arg) {
		String name = arg.getClass().getName();
		if (name == "com.datastax.driver.core.BoundStatement") {
			return KIND_LEGACY;
		}
		return KIND_NONE;
	}

	private int detectDriver(Class<?> cls) {
		String name = cls.getName();
		if (name == "com.datastax.oss.driver.internal.core.cql.DefaultBoundStatement") {
			return KIND_BOUND;
		}
		return KIND_NONE;
	}

	/**
	 * For bound kinds walks statement to getPreparedStatement to getQuery; otherwise only a
	 * DefaultSimpleStatement's getQuery text or the batch placeholder is produced. Any null step
	 * or other class leaves "<unknown>", e.g. a bound statement whose getPreparedStatement returns
	 * null.
	 */
	private String statementText(CassandraContext context, int kind, Object arg1, Class<?> cls) {
		String statementText = "<unknown>";
		if (kind == KIND_BOUND) {
			Object bs = context.preparedStatementOf(arg1);
			if (bs != null) {
				Object ps = context.queryOf(bs);
				if (ps != null) {
					statementText = String.valueOf(ps);
				}
			}
		} else if (kind == KIND_NONE) {
			String name = cls.getName();
			if (name == "com.datastax.oss.driver.internal.core.cql.DefaultSimpleStatement") {
				Object queryString = context.queryStringOf(arg1);
				if (queryString != null) {
					statementText = String.valueOf(queryString);
				}
			} else if (name == "com.datastax.oss.driver.internal.core.cql.DefaultBatchStatement") {
				statementText = "<batch execution>";
			}
		}
		return statementText;
	}
	/**
	 * Used by traceFlagged: a bound statement goes through preparedStatement() then
	 * getQueryString(), with "<unknown>" if either is null; a simple statement is appended via
	 * StringBuilder.append(Object).
	 */
	private String formatStatement(CassandraContext context, int kind, Object arg2) {
		StringBuilder sb = new StringBuilder();
    	if (kind == KIND_BOUND) {
			Object ps = context.statementOf(arg2);
			if (ps != null) {
				Object query = context.queryTextOf(ps);
				if (query != null) {
					sb.append(query);
				} else {
					sb.append("<unknown>");
				}
			} else {
				sb.append("<unknown>");
			}
    	} else if (kind == KIND_SIMPLE) {
    		sb.append(arg2);
    	}
		return sb.toString();
	}

	protected boolean isNested() {
		return false;
	}
}
