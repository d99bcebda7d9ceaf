/*
 * Intercepts JDBC statement and connection calls and reports each outermost execution as a SqlCall
 * metric, named by its SQL text or by a coarse label. Entry hooks (beginWithSql, recordPrepared,
 * removeStatement) go through recordExecution, which asks createSqlCall for a call at depth zero
 * and then raises the per-thread depth. Exit hooks go through finishExecution or finishTracked;
 * these act only at depth one and release the depth in a finally block. Batch entries build up per
 * statement object in BatchInfo records until a REMOVE-mode finish consumes them and sets the
 * call's name and count. Prepared-statement SQL is read by reflection from driver internals and
 * cached per statement object.
 */
package com.torrenex.agent.base.cassandra;

import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.interception.MetaData;
import com.torrenex.agent.base.interception.Unit;
import com.torrenex.agent.base.flags.BaseInterceptor;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.hook.jpa.query.StatementRecorder;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.interception2.ProbeLogger;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.collections.primitive.NameList;
import com.torrenex.agent.base.util.collections.primitive.IdentityMap;
import com.torrenex.agent.base.util.collections.primitive.MapBuilder;
import com.torrenex.agent.base.util.reflect.ReflectionUtil;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

/**
 * Base interceptor for JDBC statement execution.
 * <p>
 * Nested calls are tracked per thread with a depth counter; only the outermost execution is recorded
 * as a {@link SqlCall}. Batched statements are collected per statement object until the batch is executed.
 * </p>
 */
public abstract class StatementInterceptor extends BaseInterceptor {
	/**
	 * Modes passed to recordExecution and finishExecution. BEGIN is the only mode that sends the
	 * text through resolveSqlText. END carries SQL read from the driver and may rename a
	 * placeholder call. REMOVE is the only mode in which finishExecution consumes the statement's
	 * BatchInfo.
	 */
	protected static final int STATE_BEGIN_MODE = 0;
	protected static final int STATE_END_MODE = 1;
	protected static final int STATE_REMOVE_MODE = 2;
	
	/**
	 * Internal class names in slash form, used as the owner class of each InterceptionDefinition.
	 */
	public static final String STATEMENT_CLASS = "java/sql/Statement";	
	protected static final String CONNECTION_CLASS = "java/sql/Connection";
	
	public static final String EXECUTE_BATCH_METHOD = "executeBatch";
	/**
	 * JVM method descriptors: no arguments, returning an int array or, for the large variant
	 * below, a long array.
	 */
	public static final String EXECUTE_BATCH_DESCRIPTOR = "()[I";
	
	public static final String EXECUTE_LARGE_BATCH_METHOD = "executeLargeBatch";
	public static final String EXECUTE_LARGE_BATCH_DESCRIPTOR = "()[J";
	
	/**
	 * Name given when a prepared statement's SQL cannot be read. recordExecution treats a pending
	 * call with this name as one that a later END step with real text may rebind.
	 */
	private static final String UNRECORDED_SQL_TEXT = "<unrecorded prepared statement creation>";
	
	public static final String EXECUTED_STATEMENTS_KEY = "es";
	
	public static final String EXECUTED_STATEMENTS_LABEL = "Executed Statements";
	public static final String AVERAGE_EXECUTION_TIME_LABEL = "Average Statement Execution Time";
	public static final String OPEN_CONNECTIONS_LABEL = "Recorded Open Connections";
	
	public static final String STATEMENT_EXECUTION_NAME = "Statement execution";
	public static final String PREPARED_EXECUTION_NAME = "Prepared statement execution";
	public static final String BATCH_EXECUTION_NAME = "Batch execution";
	public static final String CONNECTION_OPENED_NAME = "Connection opened";
	public static final String CONNECTION_CLOSED_NAME = "Connection closed";
	
	/**
	 * Per-thread, per-interceptor bookkeeping. depth counts entry hooks not yet released.
	 * statement and preparedObject are cleared once depth returns to zero. The batch and tag maps
	 * are keyed by statement object and created on first use.
	 */
	public static class StatementState extends BaseInterceptor.ThreadState {
		/**
		 * Opened and reported by finishExecution at depth one; when it is null there, the
		 * execution is reported to onExecutionDiscarded instead.
		 */
		public SqlCall pendingCall;
		public String sqlText;
		/**
		 * Holds the connection returned by JdbcSupport.getStatementConnection for the last
		 * recorded statement. It is overwritten at every depth, and resolveSqlObject prefers it
		 * over a fresh lookup.
		 */
		Object preparedObject;
		/**
		 * Set only at depth zero, so it names the outermost statement; finishExecution and
		 * finishTracked use it as the BatchInfo key.
		 */
		Object statement;
		int depth;
		/**
		 * Stack of SQL strings pushed by addPendingSql and popped by cacheStatementText or
		 * popPendingSql, one pop per push.
		 */
		NameList<String> sqlTexts = new NameList<String>();
		private IdentityMap<Object, BatchInfo> batchInfos;
		private IdentityMap<Object, SortedMap<Object, String>> tagMaps;
		Object extraState;
		boolean active;
		Object pendingRef;
		Object pendingAlt;
		
		private StatementState(BaseInterceptor interceptor) {
			super(interceptor);
		}
		
		/**
		 * Every batch access goes through here, so the map exists before its first get, put or
		 * remove.
		 */
		private IdentityMap<Object, BatchInfo> getBatchInfos() {
			if (this.batchInfos == null) {
				this.batchInfos = new IdentityMap<Object, BatchInfo>();
			}
			return this.batchInfos;
		}
		
		protected IdentityMap<Object, SortedMap<Object, String>> getTagMaps() {
			if (this.tagMaps == null) {
				this.tagMaps = new IdentityMap<Object, SortedMap<Object, String>>();
			}
			return this.tagMaps;
		}
		
		/**
		 * The decrement is clamped at zero, so an exit hook without a matching entry cannot make
		 * depth negative. onStateReleased runs before the statement references are dropped, so it
		 * can still read them.
		 */
		private void release(StatementInterceptor interceptor) {
			if (this.depth > 0) {
				this.depth--;
			}
			if (this.depth == 0) {
				interceptor.onStateReleased(this);
				this.preparedObject = null;
				this.statement = null;
			}
		}
	}
	
	/**
	 * Collects one statement's batch until it executes. count grows by one for each addTags or
	 * addText call. text is non-null only when SQL strings were added, and finishExecution uses
	 * that to tell a text batch from a parameter batch.
	 */
	protected static class BatchInfo {
		private StringBuilder tagBuilder;
		private int count;
		private String text;
		
		/**
		 * The count rises even when the map is null or empty; tags are appended only for a
		 * non-empty map.
		 */
		public synchronized void addTags(SortedMap map) {
			this.count++;
			if (map != null && map.size() > 0) {
				StringBuilder builder = this.getTagBuilder();
				if (builder == null) {
					builder = new StringBuilder();
					this.tagBuilder = builder;
				}
				appendTags(map, this.getTagBuilder());
			}
		}
		
		public synchronized StringBuilder getTagBuilder() {
			return this.tagBuilder;
		}
		
		public synchronized int getCount() {
			return this.count;
		}
		
		public synchronized String getText() {
			return this.text;
		}

		/**
		 * Example: addText("A") then addText("B") leaves text "A; B" and count 2.
		 */
		public synchronized void addText(String sql) {
			this.count++;
			if (this.text == null) {
				this.text = sql;
			} else {
				this.text += "; " + sql;
			}
		}
	}
	
	/**
	 * Metric reported for one execution. getKind returns -1, and the count is settable so batches
	 * can report their entry count.
	 */
	public static class SqlCall extends Metric {
		
		public SqlCall(ProbeContext context, String name) {
			super(context, name);
		}

		/**
		 * Presets the count without rebinding, for calls that stand for several statements.
		 */
		public SqlCall(ProbeContext context, String name, int count) {
			this(context, name);
			this.count = count;
		}

		@Override
		public int getKind() {
			return -1;
		}
		
		@Override
		public void setCount(int count) {
			this.count = count;
		}
		
		/**
		 * Rebinds an existing call to a new context and name, sets its count, and returns the same
		 * instance for chaining.
		 */
		public SqlCall withDetails(ProbeContext context, String name, int count) {
			this.bind(context, name);
			this.count = count;
			return this;
		}
	}
	
	/**
	 * Each interceptor instance has its own ThreadLocal. The first get on a thread builds a state
	 * bound to this instance through initialValue.
	 */
	private ThreadLocal<StatementState> threadState = new ThreadLocal<StatementState>() {
		protected StatementState createState() {
			return new StatementState(StatementInterceptor.this);
		};
		
		@Override
		protected StatementState initialValue() {
			return createState();
		};
	};
	
	/**
	 * Maps statement objects to their SQL text. cacheStatementText and extractSqlText fill it, and
	 * extractSqlText reads it before trying any reflection.
	 */
	private final Map<Object, String> textCache = new MapBuilder().initialCapacity(16).weakKeys().build();

	private final StatementRecorder recorder;
	/**
	 * When false, resolveSqlText returns only a coarse label for plain SQL, and text batches are
	 * named through flushUnpreparedBatch.
	 */
	private boolean sqlParsingEnabled = true;

	/**
	 * Each flag guards one driver branch in extractSqlText. A branch clears its flag the first
	 * time its expected field or method is missing. Later statements from that driver then skip
	 * reflection and end up with the placeholder, and nothing here sets the flags back.
	 */
	private boolean derbyEmbeddedEnabled = true;
	private boolean derbyClientEnabled = true;
	private boolean h2Enabled = true;
	private boolean hsqldbEnabled = true;
	private boolean mysqlEnabled = true;
	private boolean mysqlCjEnabled = true;
	private boolean mysqlCjPreparedSqlEnabled = true;
	private boolean mariaDbEnabled = true;
	private boolean mariaDbClientEnabled = true;
	private boolean mariaDbCallableEnabled = true;
	private boolean postgresEnabled = true;
	private boolean oracleEnabled = true;
	private boolean sqlServerEnabled = true;
	
	public StatementInterceptor(StatementRecorder recorder) {
		// Tracking mode comes from the recorder, so passing a null recorder fails here.
		super(recorder.isTracking());
		this.recorder = recorder;
	}
	
	public StatementInterceptor() {
		super(true);
		this.recorder = null;
	}
	
	@Override
	public MetaData getMetaData() {
		// Builds the JDBC probe description. It fills tag, help and the three execution names,
		// then lets describeColumns add the columns.
		ProbeDescriptor descriptor = (ProbeDescriptor) MetaData.create("JDBC").setVisible(true).setRequired(true).setEditable(true).setSortable(true);
		descriptor.setTag(CONNECTION_OPENED_NAME).setHelp(CONNECTION_CLOSED_NAME);
		descriptor.setValues(new String[] {
			STATEMENT_EXECUTION_NAME, PREPARED_EXECUTION_NAME, BATCH_EXECUTION_NAME
		});
		this.describeColumns(descriptor);
		return descriptor;
	}
	
	/**
	 * Subclasses may override this to add or change columns. The keys "es", "at" and "oc" identify
	 * the executed-count column, the average-time column and the open-connections label.
	 */
	protected void describeColumns(ProbeDescriptor descriptor) {
		descriptor.addColumn(EXECUTED_STATEMENTS_LABEL, Unit.PER_SECOND, 0, EXECUTED_STATEMENTS_KEY, true);
		descriptor.addColumn(AVERAGE_EXECUTION_TIME_LABEL, Unit.MICROSECONDS, 0, "at", true);
		descriptor.addLabel(OPEN_CONNECTIONS_LABEL, "oc");
	}
	
	/**
	 * Maps each JDBC overload to a target hook name. Overloads that take SQL as the first argument
	 * pass argument index 0 to the entry hook; parameterless executes, addBatch() and clearBatch
	 * pass no arguments. Statement, connection and batch definitions each share one flag value,
	 * passed through unchanged.
	 */
	public InterceptionMethod[] getInterceptionMethods() {
		// One array instance is shared by every definition that forwards the SQL argument.
		final int[] sqlArgumentIndex = new int[] { 0 };
		final int statementFlags = 8512;
		final int connectionFlags = 8224;
		final int batchFlags = 14400;

		return new InterceptionMethod[] {
    		new InterceptionDefinition(STATEMENT_CLASS, "executeQuery", "(Ljava/lang/String;)Ljava/sql/ResultSet;", statementFlags).setTargetMethodName("execute").setEnterParameterIndices(sqlArgumentIndex),
    		new InterceptionDefinition(STATEMENT_CLASS, "executeUpdate", "(Ljava/lang/String;)I", statementFlags).setTargetMethodName("execute").setEnterParameterIndices(sqlArgumentIndex),
    		new InterceptionDefinition(STATEMENT_CLASS, "executeUpdate", "(Ljava/lang/String;I)I", statementFlags).setTargetMethodName("execute").setEnterParameterIndices(sqlArgumentIndex),
    		new InterceptionDefinition(STATEMENT_CLASS, "executeUpdate", "(Ljava/lang/String;[I)I", statementFlags).setTargetMethodName("execute").setEnterParameterIndices(sqlArgumentIndex),
    		new InterceptionDefinition(STATEMENT_CLASS, "executeUpdate", "(Ljava/lang/String;[Ljava/lang/String;)I", statementFlags).setTargetMethodName("execute").setEnterParameterIndices(sqlArgumentIndex),
    		new InterceptionDefinition(STATEMENT_CLASS, "executeLargeUpdate", "(Ljava/lang/String;)J", statementFlags).setTargetMethodName("execute").setEnterParameterIndices(sqlArgumentIndex),
    		new InterceptionDefinition(STATEMENT_CLASS, "executeLargeUpdate", "(Ljava/lang/String;I)J", statementFlags).setTargetMethodName("execute").setEnterParameterIndices(sqlArgumentIndex),
    		new InterceptionDefinition(STATEMENT_CLASS, "executeLargeUpdate", "(Ljava/lang/String;[I)J", statementFlags).setTargetMethodName("execute").setEnterParameterIndices(sqlArgumentIndex),
    		new InterceptionDefinition(STATEMENT_CLASS, "executeLargeUpdate", "(Ljava/lang/String;[Ljava/lang/String;)J", statementFlags).setTargetMethodName("execute").setEnterParameterIndices(sqlArgumentIndex),
    		new InterceptionDefinition(STATEMENT_CLASS, "execute", "(Ljava/lang/String;)Z", statementFlags).setTargetMethodName("execute").setEnterParameterIndices(sqlArgumentIndex),
    		new InterceptionDefinition(STATEMENT_CLASS, "execute", "(Ljava/lang/String;I)Z", statementFlags).setTargetMethodName("execute").setEnterParameterIndices(sqlArgumentIndex),
    		new InterceptionDefinition(STATEMENT_CLASS, "execute", "(Ljava/lang/String;[I)Z", statementFlags).setTargetMethodName("execute").setEnterParameterIndices(sqlArgumentIndex),
    		new InterceptionDefinition(STATEMENT_CLASS, "execute", "(Ljava/lang/String;[Ljava/lang/String;)Z", statementFlags).setTargetMethodName("execute").setEnterParameterIndices(sqlArgumentIndex),
    		new InterceptionDefinition(STATEMENT_CLASS, "executeQuery", "()Ljava/sql/ResultSet;", statementFlags).setTargetMethodName("execPrep"),
    		new InterceptionDefinition(STATEMENT_CLASS, "executeUpdate", "()I", statementFlags).setTargetMethodName("execPrep"),
    		new InterceptionDefinition(STATEMENT_CLASS, "executeLargeUpdate", "()J", statementFlags).setTargetMethodName("execPrep"),
    		new InterceptionDefinition(STATEMENT_CLASS, "execute", "()Z", statementFlags).setTargetMethodName("execPrep"),
    		new InterceptionDefinition(STATEMENT_CLASS, "addBatch", "()V", batchFlags).setTargetMethodName("addBatchPrep"),
    		new InterceptionDefinition(STATEMENT_CLASS, "addBatch", "(Ljava/lang/String;)V", batchFlags).setTargetMethodName("addBatch").setEnterParameterIndices(sqlArgumentIndex),
    		new InterceptionDefinition(STATEMENT_CLASS, "clearBatch", "()V", batchFlags).setTargetMethodName("clearBatch"),
    		new InterceptionDefinition(STATEMENT_CLASS, EXECUTE_BATCH_METHOD, EXECUTE_BATCH_DESCRIPTOR, statementFlags).setTargetMethodName("execBatch"),
    		new InterceptionDefinition(STATEMENT_CLASS, EXECUTE_LARGE_BATCH_METHOD, EXECUTE_LARGE_BATCH_DESCRIPTOR, statementFlags).setTargetMethodName("execBatch"),
    		new InterceptionDefinition(CONNECTION_CLASS, "prepareStatement", "(Ljava/lang/String;)Ljava/sql/PreparedStatement;", connectionFlags).setTargetMethodName("prepare").setEnterParameterIndices(sqlArgumentIndex),
    		new InterceptionDefinition(CONNECTION_CLASS, "prepareStatement", "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;", connectionFlags).setTargetMethodName("prepare").setEnterParameterIndices(sqlArgumentIndex),
    		new InterceptionDefinition(CONNECTION_CLASS, "prepareStatement", "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;", connectionFlags).setTargetMethodName("prepare").setEnterParameterIndices(sqlArgumentIndex),
    		new InterceptionDefinition(CONNECTION_CLASS, "prepareStatement", "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;", connectionFlags).setTargetMethodName("prepare").setEnterParameterIndices(sqlArgumentIndex),
    		new InterceptionDefinition(CONNECTION_CLASS, "prepareStatement", "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;", connectionFlags).setTargetMethodName("prepare").setEnterParameterIndices(sqlArgumentIndex),
    		new InterceptionDefinition(CONNECTION_CLASS, "prepareStatement", "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;", connectionFlags).setTargetMethodName("prepare").setEnterParameterIndices(sqlArgumentIndex),
    		new InterceptionDefinition(CONNECTION_CLASS, "prepareCall", "(Ljava/lang/String;)Ljava/sql/CallableStatement;", connectionFlags).setTargetMethodName("prepare").setEnterParameterIndices(sqlArgumentIndex),
    		new InterceptionDefinition(CONNECTION_CLASS, "prepareCall", "(Ljava/lang/String;II)Ljava/sql/CallableStatement;", connectionFlags).setTargetMethodName("prepare").setEnterParameterIndices(sqlArgumentIndex),
    		new InterceptionDefinition(CONNECTION_CLASS, "prepareCall", "(Ljava/lang/String;III)Ljava/sql/CallableStatement;", connectionFlags).setTargetMethodName("prepare").setEnterParameterIndices(sqlArgumentIndex),
		};
	}
	
	/**
	 * Records one SQL string added to a statement's batch: it is joined to earlier entries and
	 * raises the count. Nothing is recorded when currentState returns null.
	 */
	public void addBatchEntry(Class cls, Object target, String sql) {
		StatementState state = this.currentState();
		if (state != null) {
			BatchInfo info = getOrCreateBatchInfo(state, target);
			info.addText(sql);
		}
	}
	
	/**
	 * Receives the finished call at depth one. sqlObject is the statement's connection, or null
	 * when the context was not suspended.
	 */
	protected abstract void handleExecution(StatementState state, SqlCall call, Object sqlObject);
	
	/**
	 * Returns this thread's state if the context reports {@code isSuspended()}, otherwise null.
	 */
	protected StatementState currentState() {
		StatementState state = null;
		// When this yields null, the entry hooks record nothing, while the finish paths still fall
		// back to the raw thread state so depth is unwound.
		if (this.contextImpl.isSuspended()) {
			state = this.getThreadState();
		}
		return state;
	}
	
	/**
	 * Records one parameter-set batch entry. It raises the count and appends the tags from
	 * buildTags, which returns null by default, so by default only the count changes.
	 */
	public void attachSqlText(Class cls, Object target) {
		StatementState state = this.currentState();
		if (state != null) {
			BatchInfo info = getOrCreateBatchInfo(state, target);
			info.addTags(buildTags(state, target, false));
		}
	}
	
	protected abstract SqlCall createSqlCall(String text, String name, StatementState state);
	
	protected abstract boolean supportsSqlParsing();
	
	/**
	 * Default returns null, so no tags are added; subclasses may return tags for a statement.
	 */
	protected SortedMap<Object, String> buildTags(StatementState state, Object target, boolean removal) {
		return null;
	}

	/**
	 * Drops a statement's collected batch, so a later batch execution does not count those
	 * entries.
	 */
	public void forgetStatement(Class cls, Object target) {
		StatementState state = this.currentState();
		if (state != null) {
			state.getBatchInfos().remove(target);
		}
	}
	
	/**
	 * Entry step for a batch execution. At depth zero createSqlCall gets empty text, and the
	 * REMOVE finish later sets the name and count from the BatchInfo.
	 */
	public void removeStatement(Class cls, Object sqlObject) { 
		StatementState state = this.currentState();
		if (state != null) {
			this.recordExecution(state, "", sqlObject, STATE_REMOVE_MODE);
		}
	}
	
	/**
	 * REMOVE-mode finish, the one that consumes the statement's BatchInfo.
	 */
	public void discardExecution(Class cls) {
		this.finishExecution(STATE_REMOVE_MODE);
	}

	public void onExecutionError(Throwable t, Class cls) {
		// Error exit: like the normal end, but it also drops the outermost statement's batch.
		this.finishTracked(true);		
	}
	
	/**
	 * Entry step for an execution whose SQL string is an argument. BEGIN mode routes the text
	 * through resolveSqlText.
	 */
	public void beginWithSql(Class cls, Object target, String sql) {
		StatementState state = this.currentState();
		if (state != null) {
			this.recordExecution(state, sql, target, STATE_BEGIN_MODE);
		}
	}
	
	public void beginExecution(Class cls) {
		this.finishExecution(STATE_BEGIN_MODE);
	}	

	public void onExecutionEnd(Throwable t, Class cls) {
		this.finishTracked(false);	
	}
	
	/**
	 * Unlike finishExecution, this never opens or reports pendingCall. At the outermost level it
	 * only calls onExecutionDiscarded, and on error it also removes the statement's BatchInfo so a
	 * failed batch's entries are not carried into the next one. The finally block falls back to
	 * the raw thread state so the depth is released even when currentState is null.
	 */
	private void finishTracked(boolean error) {
		StatementState state = this.currentState();
		try {
			if (state != null && state.depth == 1) {
				this.onExecutionDiscarded(state);
				if (error) {
					state.getBatchInfos().remove(state.statement);
				}
			}
		} finally {
			if (state == null) {
				state = this.getThreadState();
			}
			state.release(this);
		}
	}
	
	/**
	 * Hook for an outermost execution that ends without a reported call; empty by default.
	 */
	protected void onExecutionDiscarded(StatementState state) {
		
	}
	
	/**
	 * Hook called from recordExecution with the recorded statement's connection whenever the
	 * result is a JDBC statement; empty by default.
	 */
	protected void onExecutionStep(int mode, StatementState state, Object sqlObject) {
	}

	/**
	 * Entry step for a prepared execution. The SQL comes from the driver internals, and at depth
	 * above zero it can replace a placeholder name on the pending call.
	 */
	public void recordPrepared(Class cls, Object sqlObject) {
		StatementState state = this.currentState();
		if (state != null) {
			String sql = this.extractSqlText(sqlObject);
			this.recordExecution(state, sql, sqlObject, STATE_END_MODE);
		}
	}
	
	public void completeExecution(Class cls) {
		this.finishExecution(STATE_END_MODE);
	}

	public void onExecutionFailure(Throwable t, Class cls) {
		// Treated like a normal end: depth is released with no batch cleanup.
		this.onExecutionEnd(t, cls);
	}
	
	/**
	 * Pushes even when currentState is null, so the pop in cacheStatementText or popPendingSql
	 * always has a matching entry.
	 */
	public void addPendingSql(Class cls, Object target, String value) {
		this.getThreadState().sqlTexts.push(value);
	}
	
	/**
	 * Always pops to keep the stack balanced with addPendingSql, but stores the text for the
	 * statement only when the context is suspended. An empty stack is ignored through the caught
	 * IndexOutOfBoundsException.
	 */
	public void cacheStatementText(Object target, Class cls) {
		StatementState state = this.currentState();
		boolean active = state != null;
		if (!active) {
			state = this.getThreadState();
		}
		try {
			String sql = state.sqlTexts.pop();
			if (active) {
				this.textCache.put(target, sql);
			}
		} catch (IndexOutOfBoundsException ex) {
			// do nothing
		}
	}
	
	/**
	 * Discards the pending text when statement creation does not complete normally, keeping the
	 * stack balanced.
	 */
	public void popPendingSql(Throwable error, Class cls) {
		try {
			this.getThreadState().sqlTexts.pop();
		} catch (IndexOutOfBoundsException ex) {
			// do nothing
		}
	}
	
	/**
	 * Describes a connection whose statement SQL was not seen. It prefers the JDBC URL, falls back
	 * to toString, and uses a fixed text when the connection is null or toString throws. Failures
	 * while reading the URL are ignored, and the toString path is tried next.
	 */
	public String getUnrecordedCreationText(Object connection) {
		if (JdbcSupport.isJdbcConnection(connection)) {
			try {
				return JdbcSupport.getJdbcUrl(connection);
			} catch (Throwable t) {
				// do nothing
			}
		}
		
		if (connection != null) {
			try {
				return connection.toString();
			} catch (Throwable t) {
				return "<no connection info available>";
			}
		} else {
			return "<no connection info available>";
		}
	}

	/**
	 * Example: an outer executeQuery("select 1") arrives at depth zero, creates the call, and
	 * leaves depth at 1. A driver-internal nested execute then arrives at depth 1 and only raises
	 * depth to 2, so it produces no second call.
	 */
	private void recordExecution(StatementState state, String text, Object result, int mode) {
		if (state.depth == 0) {
			String sql = text;
			// Only BEGIN text may be a raw SQL string, so only it is masked or classified; END
			// text is already driver SQL, and REMOVE text is empty.
			if (mode == STATE_BEGIN_MODE) {
				sql = this.resolveSqlText(text);
			}
			SqlCall sqlCall = this.createSqlCall(sql, text, state);
			ErrorReporter.finishMetric(this.contextImpl, sqlCall);
		} else if (mode == STATE_END_MODE && !UNRECORDED_SQL_TEXT.equals(text)) {
			if (state.pendingCall != null && UNRECORDED_SQL_TEXT.equals(state.pendingCall.getName())) {
				state.pendingCall.bind(this.contextImpl, text);
			}
		}
		// Non-statement results, such as connections from prepare hooks, skip this block. Failures
		// while reading the connection are swallowed so recording never breaks the intercepted
		// call.
		if (JdbcSupport.isJdbcStatement(result)) {
			if (state.depth == 0) {
				state.statement = result;
			}
			try {
				Object preparedObject = JdbcSupport.getStatementConnection(result);
				state.preparedObject = preparedObject;
				this.onExecutionStep(mode, state, preparedObject);
			} catch (Throwable t) {
				// do nothing
			}
		}
		// Raised at every depth so each entry pairs with exactly one release in the exit hooks.
		state.depth++;
	}
	
	/**
	 * With parsing off, only a coarse label is kept. With parsing on and no parser support in the
	 * subclass, literals are masked, and a masking failure is logged and falls back to
	 * classifyUnpreparedSql. With parser support, the text is returned unchanged.
	 */
	private String resolveSqlText(String sql) {
		if (!this.sqlParsingEnabled) {
			return classifySql(sql);
		}
		
		String text = sql;
		if (!this.supportsSqlParsing()) {
			try {
				text = SqlParser.maskLiterals(sql, this.isEnabled());
			} catch (Throwable t) {
				ProbeLogger.logError(t);
				return this.classifyUnpreparedSql(sql);
			}
		}
		return text;
	}
	
	/**
	 * Override point for the label used when masking fails; by default it is the same coarse
	 * classification.
	 */
	protected String classifyUnpreparedSql(String sql) {
		return classifySql(sql);
	}
	
	/**
	 * Expects non-null SQL. Example: "  SELECT * FROM t" trims and lowercases to "select * from
	 * t", which gives "unprepared select statement"; "merge ..." gives "unprepared statement".
	 */
	private String classifySql(String sql) {
		String text;
		String test = sql.trim().toLowerCase();
		if (test.startsWith("select")) {
			text = "unprepared select statement";
		} else if (test.startsWith("update")) {
			text = "unprepared update statement";
		} else if (test.startsWith("insert")) {
			text = "unprepared insert statement";
		} else if (test.startsWith("delete")) {
			text = "unprepared delete statement";	
		} else {
			text = "unprepared statement";
		}
		return text;
	}
	
	/**
	 * Returns this interceptor's state for the current thread.
	 * <p>
	 * Each interceptor instance keeps its own state.
	 * </p>
	 */
	protected StatementState getThreadState() {
		return this.threadState.get();
	}
	
	/**
	 * The thread state is always used so the finally block can release depth. Batch lookup,
	 * connection resolution and onBatchStep run only while the context is suspended.
	 */
	private void finishExecution(int mode) {
		StatementState state = this.currentState();
		boolean active = state != null;
		if (!active) {
			state = this.getThreadState();
		}
		
		try {
			SqlCall pendingCall = state.pendingCall; 
			Object pendingRef = state.statement;
			// Checked before release decrements depth, so only the outermost finish reports the
			// call.
			if (state.depth == 1) {
				if (pendingCall != null) {
					SqlCall sqlCall = pendingCall;
					sqlCall.open(this.contextImpl);
					Object sqlObject = null;
					BatchInfo batchInfo = null;
					if (active) {
						sqlObject = resolveSqlObject(state, pendingRef);
						if (mode == STATE_REMOVE_MODE) {
							if (pendingRef != null) {
								batchInfo = state.getBatchInfos().remove(pendingRef);
								if (batchInfo != null) {
									// No SQL strings were added, so this is a parameter batch.
									// Example: three addBatch() calls on one prepared statement
									// name the call with the statement's SQL and give it count 3.
									if (batchInfo.getText() == null) {
										sqlCall.bind(this.contextImpl, this.extractSqlText(pendingRef));
										sqlCall.setCount(batchInfo.getCount());
									} else {
										// Text batch: with parsing available, the joined SQL
										// becomes the name with count 1; otherwise a fixed label
										// carries the entry count.
										if (this.sqlParsingEnabled && this.supportsSqlParsing()) {
											sqlCall.bind(this.contextImpl, batchInfo.getText());
											sqlCall.setCount(1);
										} else {
											this.flushUnpreparedBatch(sqlCall, batchInfo);
										}
									}
								}
							}
						}
						this.onBatchStep(mode, state, sqlCall, pendingRef, sqlObject, batchInfo);
					} 
					// The recorder is used here only when present. The no-argument constructor
					// leaves it null.
					if (this.recorder != null) {
						this.recorder.record(sqlCall, mode);
					}
					// Runs even when the context is not suspended, in which case sqlObject is
					// null.
					this.handleExecution(state, sqlCall, sqlObject);
				} else if (active) {
					this.onExecutionDiscarded(state);
				}
			}
		} finally {
			state.release(this);
		}
	}
	
	/**
	 * Override point for naming a text batch when its SQL is not kept; it keeps the number of
	 * collected entries as the count.
	 */
	protected void flushUnpreparedBatch(SqlCall sqlCall, BatchInfo batchInfo) {
		sqlCall.bind(this.contextImpl, "unprepared batched execution");
		sqlCall.setCount(batchInfo.getCount());
	}

	/**
	 * Hook at the outermost finish with the statement, its connection and any consumed BatchInfo,
	 * which is null outside REMOVE mode; empty by default.
	 */
	protected void onBatchStep(int mode, StatementState state, SqlCall sqlCall, Object statement, Object sqlObject, BatchInfo batchInfo) {
		
	}
	
	/**
	 * Uses the connection captured during recordExecution, otherwise looks it up from the given
	 * statement. It returns null if neither is available or the lookup throws.
	 */
	protected static Object resolveSqlObject(StatementState state, Object sqlObject) {
		Object statement = state.preparedObject;
		if (statement == null && sqlObject != null) {
			try {
				statement = JdbcSupport.getStatementConnection(sqlObject);
			} catch (Throwable t) {
				// do nothing
			}
		}
		return statement;
	}

	/**
	 * Creates the entry on first use, so counts for a statement start at zero with its first batch
	 * call.
	 */
	private static BatchInfo getOrCreateBatchInfo(StatementState state, Object sqlObject) {
		BatchInfo batchInfo = state.getBatchInfos().get(sqlObject);
		if (batchInfo == null) {
			batchInfo = new BatchInfo();
			state.getBatchInfos().put(sqlObject, batchInfo);
		}
		return batchInfo;
	}
	
	/**
	 * Reads the SQL text of a prepared statement from driver-specific internals and caches it.
	 */
	private String extractSqlText(Object statement) {
		// A cache hit skips all reflection; only String results are ever stored here.
		String cachedText = this.textCache.get(statement);
		if (cachedText != null) {
			return cachedText;
		} else {
			try {
				if (statement == null) {
					return UNRECORDED_SQL_TEXT;
				} 
				Object value = null;
				Class cls = statement.getClass();
				String name = cls.getName();
				// Proxy statement classes carry no readable driver fields, so they get the
				// placeholder at once.
				if (name.startsWith("com.sun.proxy") || name.startsWith("jdk.proxy")) {
					value = UNRECORDED_SQL_TEXT;
				} else if (this.derbyEmbeddedEnabled && name.startsWith("org.apache.derby.impl.jdbc")) {
					try {
						Method method = cls.getMethod("getSQLText");
						ReflectionUtil.setAccessible(method, true);
						value = method.invoke(statement, OBJECTS_NO_PARAMETERS);
					} catch (NoSuchMethodException ex) {
						this.derbyEmbeddedEnabled = false;
					}
				} else if (this.derbyClientEnabled && name.startsWith("org.apache.derby.client.am")) {
					try {
						value = ReflectionUtil.getFieldValue(statement, cls, "org.apache.derby.client.am.ClientPreparedStatement", "sql_");
					} catch (NoSuchFieldException ex) {
						try {
							value =  ReflectionUtil.getFieldValue(statement, cls, "org.apache.derby.client.am.PreparedStatement", "sql_");
						} catch (NoSuchFieldException ex2) {
							ex2.printStackTrace();
							this.derbyClientEnabled = false;
						}
					}
				} else if (this.h2Enabled && name.startsWith("org.h2.jdbc")) {
					try {
						value  = ReflectionUtil.getFieldValue(statement, cls, "org.h2.jdbc.JdbcPreparedStatement", "sqlStatement");
					} catch (NoSuchFieldException ex) {
						this.h2Enabled = false;
					}
				} else if (this.hsqldbEnabled && name.startsWith("org.hsqldb.jdbc")) {
					try {
						value = ReflectionUtil.getFieldValue(statement, cls, "org.hsqldb.jdbc.JDBCPreparedStatement", "sql");
					} catch (NoSuchFieldException ex) {
						this.hsqldbEnabled = false;
					}
				} else if (this.mysqlEnabled && name.startsWith("com.mysql.jdbc")) {
					// Classes in this sub-package get the placeholder instead of a field read.
					if (name.startsWith("com.mysql.jdbc.jdbc2.optional")) {
						value = UNRECORDED_SQL_TEXT;
					} else {
						try {
							value = ReflectionUtil.getFieldValue(statement, cls, "com.mysql.jdbc.PreparedStatement", "originalSql");
						} catch (NoSuchFieldException ex) {
							this.mysqlEnabled = false;
						}
					}
				} else if (this.mysqlCjEnabled && name.startsWith("com.mysql.cj.jdbc")) {
					try {
						Object t = statement;
						// Wrapper classes hold the real statement in a field, and the SQL is read
						// from that.
						if (name.endsWith("Wrapper")) {
							t = ReflectionUtil.getFieldValue(statement, cls, "com.mysql.cj.jdbc.StatementWrapper", "wrappedStmt");
						}
						if (t != null) {
							// The method lookup is tried first. Once it is found missing, the flag
							// stays off and the field read below is used in this call and in later
							// ones.
							if (this.mysqlCjPreparedSqlEnabled) {
								try {
									Method method = t.getClass().getMethod("getPreparedSql");
									ReflectionUtil.setAccessible(method, true);
									value = method.invoke(t, OBJECTS_NO_PARAMETERS);
								} catch (NoSuchMethodException ex) {
									this.mysqlCjPreparedSqlEnabled = false;
								}
							}
							if (!this.mysqlCjPreparedSqlEnabled) {
								value = ReflectionUtil.getFieldValue(t, t.getClass(), "com.mysql.cj.jdbc.PreparedStatement", "originalSql");
							}
						}
					} catch (NoSuchFieldException ex) {
						this.mysqlCjEnabled = false;
					}
				} else if (this.mariaDbEnabled && (name.equals("org.mariadb.jdbc.MySQLPreparedStatement") || name.equals("org.mariadb.jdbc.MySQLServerPreparedStatement"))) {
					value = this.readSqlField(statement, cls);
				} else if (this.mariaDbEnabled && (name.equals("org.mariadb.jdbc.MariaDbPreparedStatementServer") || name.equals("org.mariadb.jdbc.MariaDbServerPreparedStatement"))) {
					try {
						value = ReflectionUtil.getFieldValue(statement, cls, null, "serverPrepareResult");
						if (value != null) {
							value = this.readSqlField(value, value.getClass());
						}
					} catch (NoSuchFieldException ex) {
					
					}
					if (value == null) {
						value = this.readSqlField(statement, cls);
					}
				} else if (this.mariaDbClientEnabled && (name.equals("org.mariadb.jdbc.MySQLClientPreparedStatement") || name.equals("org.mariadb.jdbc.MariaDbClientPreparedStatement") || name.equals("org.mariadb.jdbc.MariaDbPreparedStatementClient"))) {
					try {
						value = ReflectionUtil.getFieldValue(statement, cls, null, "sqlQuery");
					} catch (NoSuchFieldException ex) {
						this.mariaDbClientEnabled = false;
					}
				} else if (this.mariaDbCallableEnabled && name.equals("org.mariadb.jdbc.MySQLCallableStatement")) {
					try {
						value = ReflectionUtil.getFieldValue(statement, cls, null, "callQuery");
					} catch (NoSuchFieldException ex) {
						this.mariaDbCallableEnabled = false;
					}
				} else if (this.mariaDbClientEnabled && (name.equals("org.mariadb.jdbc.ClientSidePreparedStatement") || name.equals("org.mariadb.jdbc.MariaDbFunctionStatement"))) {
					try {
						value = ReflectionUtil.getFieldValue(statement, cls, "org.mariadb.jdbc.ClientSidePreparedStatement", "sqlQuery");
					} catch (NoSuchFieldException ex) {
						this.mariaDbClientEnabled = false;
					}
				} else if (this.mariaDbEnabled && (name.equals("org.mariadb.jdbc.ServerSidePreparedStatement") || name.equals("org.mariadb.jdbc.MariaDbProcedureStatement"))) {
					try {
						value = ReflectionUtil.getFieldValue(statement, cls, "org.mariadb.jdbc.ServerSidePreparedStatement", "sql");
					} catch (NoSuchFieldException ex) {
						this.mariaDbEnabled = false;
					}
				} else if (this.postgresEnabled && name.startsWith("org.postgresql")) {
					try {
						// Walks up the hierarchy to one of the two known statement classes. If
						// neither is found, the branch is disabled.
						while (cls != null) {
							if (cls.getName().equals("org.postgresql.jdbc2.AbstractJdbc2Statement") || cls.getName().equals("org.postgresql.jdbc.PgPreparedStatement")) {
								break;
							}
							cls = cls.getSuperclass();
						}
						if (cls != null) {
							try {
								value = ReflectionUtil.getFieldValue(statement, cls, null, "preparedQuery");
							} catch (NoSuchFieldException ex) {
								// For the newer class only, the field is retried on its
								// superclass; for the older class the missing field disables the
								// branch.
								if (!cls.getName().equals("org.postgresql.jdbc.PgPreparedStatement")) {
									throw ex;
								}
								value = ReflectionUtil.getFieldValue(statement, cls.getSuperclass(), null, "preparedQuery");
							}
							if (value != null) {
								// A cached query wraps the query object, whose toString gives the
								// SQL.
								if (value.getClass().getName().equals("org.postgresql.core.CachedQuery")) {
									value = ReflectionUtil.getFieldValue(value, value.getClass(), null, "query");
									if (value != null) {
										value = value.toString();
									}
								} else {
									value = value.toString();
								}
								// A string starting with the driver's package prefix is an object
								// description, not SQL, so it is replaced with the placeholder.
								if (value != null && ((String) value).startsWith("org.postgresql")) {
									value = UNRECORDED_SQL_TEXT;
								}
							}
						} else {
							this.postgresEnabled = false;
						}
					} catch (NoSuchFieldException ex) {
						this.postgresEnabled = false;
					}
				} else if (this.oracleEnabled && name.startsWith("oracle.jdbc.driver")) { 
					// Wrapper classes give the placeholder instead of a field read.
					if (name.endsWith("Wrapper")) {
						value = UNRECORDED_SQL_TEXT; //fallback 
					} else {
						try {
							value = ReflectionUtil.getFieldValue(statement, cls, "oracle.jdbc.driver.OracleStatement", "sqlObject");
							if (value != null) {
								value = ReflectionUtil.getFieldValue(value, value.getClass(), "oracle.jdbc.driver.OracleSql", "originalSql");
							}
						} catch (NoSuchFieldException ex) {
							this.oracleEnabled = false;
						}
					}
				} else if (this.sqlServerEnabled && name.startsWith("com.microsoft.sqlserver.jdbc")) {
					// The primary field name is tried first, then the alternate one; the branch is
					// disabled only when both are missing.
					try {
						value = ReflectionUtil.getFieldValue(statement, cls, "com.microsoft.sqlserver.jdbc.SQLServerPreparedStatement", "sqlCommand");
					} catch (NoSuchFieldException ex) {
						try {
							value = ReflectionUtil.getFieldValue(statement, cls, "com.microsoft.sqlserver.jdbc.SQLServerPreparedStatement", "userSQL");
						} catch (NoSuchFieldException ex2) {
							this.sqlServerEnabled = false;
						}
					}
				}
				// Non-String results, including null from a disabled branch, give the placeholder
				// and are not cached, so the statement is read again next time.
				if (!(value instanceof String)) {
					return UNRECORDED_SQL_TEXT;
				}
				String result = (String) value;
				this.textCache.put(statement, result);
				return result;
			} catch (Throwable t) {
				return UNRECORDED_SQL_TEXT;
			}
		}
	}
	
	/**
	 * Reads the sql field used by several driver branches. A missing field disables the branch
	 * guarded by mariaDbEnabled and returns null.
	 */
	private Object readSqlField(Object statement, Class<?> cls) {
		try {
			return ReflectionUtil.getFieldValue(statement, cls, null, "sql");
		} catch (NoSuchFieldException ex) {
			this.mariaDbEnabled = false;
		}
		return null;
	}
	
	public void setSqlParsingEnabled(boolean b) {
		this.sqlParsingEnabled = b;
	}
	
	private static final StringBuilder EMPTY_BUILDER = new StringBuilder();
	
	/**
	 * Example: a map {a=1, b=2} appends " [a: 1; b: 2]"; an empty map appends " []". A null map
	 * appends nothing and returns the given builder, or the shared empty builder when that is
	 * null.
	 */
	protected static StringBuilder appendTags(SortedMap map, StringBuilder builder) {
		if (map == null) {
			if (builder == null) {
				return EMPTY_BUILDER;
			} else {
				return builder;
			}
		} else {
			if (builder == null) {
				builder = new StringBuilder();
			}

			builder.append(" [");
			for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry entry = (Map.Entry) it.next();
				builder.append(entry.getKey()).append(": ").append(entry.getValue());
				if (it.hasNext()) {
					builder.append("; ");
				}
			}
			builder.append("]");
		}
		return builder;
	}
	
	/**
	 * Passed to SqlParser.maskLiterals; subclasses may override it.
	 */
	protected boolean isEnabled() {
		return true;
	}
	
	/**
	 * Hook run when depth returns to zero, before statement and preparedObject are cleared; empty
	 * by default.
	 */
	protected void onStateReleased(StatementState state) {
		
	}
}
