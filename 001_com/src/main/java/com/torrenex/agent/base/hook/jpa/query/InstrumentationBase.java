package com.torrenex.agent.base.hook.jpa.query;

import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.reflect.ReflectiveLookup;

/**
 * The Hibernate 3 probe and the base of the probes of later Hibernate versions: the query
 * interceptions are the primary methods, the batch and entity interceptions the secondary ones.
 * Subclasses give the class names of their version.
 */
public class InstrumentationBase extends AbstractJpaInterceptor {

	static final String IMPL_PACKAGE = "org/hibernate/impl/";
	static final String ACTION_PACKAGE = "org/hibernate/action/";
	static final String LIST_DESC = "()Ljava/util/List;";
	static final String ITERATE_DESC = "()Ljava/util/Iterator;";
	static final String SCROLL_DESC = "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;";

	public InstrumentationBase(StatementRecorder recorder, boolean queryParameters) {
		super(recorder, queryParameters);
	}

	@Override
	public final InterceptionMethod[] primaryMethods() {
		return getQueryInterceptions();
	}

	@Override
	public final InterceptionMethod[] secondaryMethods() {
		return getBatchInterceptions();
	}

	/** The query executions; the target names are the same for every Hibernate version. */
	public InterceptionMethod[] getQueryInterceptions() {
		return new InterceptionMethod[] {
			query(IMPL_PACKAGE + "QueryImpl", "list", LIST_DESC, "query_0"),
			query(IMPL_PACKAGE + "QueryImpl", "iterate", ITERATE_DESC, "query_0"),
			query(IMPL_PACKAGE + "QueryImpl", "scroll", SCROLL_DESC, "query_0"),
			query(IMPL_PACKAGE + "QueryImpl", "executeUpdate", "()I", "query_0"),
			query(IMPL_PACKAGE + "CriteriaImpl", "list", LIST_DESC, "criteria"),
			query(IMPL_PACKAGE + "CriteriaImpl", "scroll", SCROLL_DESC, "criteria"),
			query(IMPL_PACKAGE + "SQLQueryImpl", "list", LIST_DESC, "query_1"),
			query(IMPL_PACKAGE + "SQLQueryImpl", "scroll", SCROLL_DESC, "query_1"),
			query(IMPL_PACKAGE + "SQLQueryImpl", "executeUpdate", "()I", "query_1"),
			query(IMPL_PACKAGE + "CollectionFilterImpl", "list", LIST_DESC, "query_3"),
			query(IMPL_PACKAGE + "CollectionFilterImpl", "iterate", ITERATE_DESC, "query_3"),
			new InterceptionDefinition(IMPL_PACKAGE + "SessionImpl", "autoFlushIfRequired", "(Ljava/util/Set;)Z", 16640)
				.setTargetMethodName("autoFlush"),
		};
	}

	private static InterceptionDefinition query(String className, String method, String desc, String target) {
		return new InterceptionDefinition(className, method, desc, 256).setTargetMethodName(target);
	}

	/** The batch executions, entity actions and entity state changes. */
	public InterceptionMethod[] getBatchInterceptions() {
		String[] actions = {"EntityInsertAction", "EntityIdentityInsertAction", "EntityUpdateAction", "EntityDeleteAction",
				"CollectionRecreateAction", "CollectionUpdateAction", "CollectionRemoveAction"};
		InterceptionMethod[] result = new InterceptionMethod[6 + 2 * actions.length];
		int i = 0;
		result[i++] = new InterceptionDefinition("org/hibernate/jdbc/BatchingBatcher", "addToBatch", "(Lorg/hibernate/jdbc/Expectation;)V", 6144)
			.setTargetMethodName("addToBatch");
		result[i++] = new InterceptionDefinition("org/hibernate/jdbc/BatchingBatcher", "doExecuteBatch", "(Ljava/sql/PreparedStatement;)V", 16384)
			.setTargetMethodName("performExecution")
			.setEnterParameterIndices(0);
		result[i++] = new InterceptionDefinition("java/sql/Statement", "executeBatch", "()[I", 8512)
			.setTargetMethodName("execBatch");
		result[i++] = new InterceptionDefinition("org/hibernate/event/def/AbstractFlushingEventListener", "flushEverythingToExecutions", "(Lorg/hibernate/event/FlushEvent;)V", 16384)
			.setTargetMethodName("flushEverything");
		result[i++] = new InterceptionDefinition("org/hibernate/event/def/DefaultSaveOrUpdateEventListener", "entityIsPersistent", "(Lorg/hibernate/event/SaveOrUpdateEvent;)Ljava/io/Serializable;", 6144)
			.setTargetMethodName("entityIs")
			.setEnterParameterIndices(0);
		result[i++] = new InterceptionDefinition("org/hibernate/engine/TwoPhaseLoad", "initializeEntity", "(Ljava/lang/Object;ZLorg/hibernate/engine/SessionImplementor;Lorg/hibernate/event/PreLoadEvent;Lorg/hibernate/event/PostLoadEvent;)V", 6144)
			.setTargetMethodName("initializeEntity")
			.setEnterParameterIndices(0);
		for (String action : actions) {
			result[i++] = new InterceptionDefinition(ACTION_PACKAGE + action, "execute", "()V", 0).setTargetMethodName("execute");
			result[i++] = new InterceptionDefinition("org/hibernate/engine/ActionQueue", "addAction", "(L" + ACTION_PACKAGE + action + ";)V", 6144)
				.setTargetMethodName("addAction")
				.setEnterParameterIndices(0);
		}
		return result;
	}

	/** The statement of a batch execution is the intercepted argument itself. */
	public void traceStatement(@SuppressWarnings("rawtypes") Class instance, Object statement) {
		if (contextImpl.isActive()) {
			recorder.trackPending(state(), statement, null);
		}
	}

	/**
	 * Opens the session span of a query with the query's text; a nested query keeps the span of
	 * the outermost one.
	 */
	protected void recordStatement(int kind, Object query) {
		StatementRecorder.SessionTracking root = state().sessions;
		if (root.span == null) {
			root.setActive(false);
			root.span = new StatementRecorder.StatisticsSpan(contextImpl, String.valueOf(query), kind, null);
		}
	}

	/** The class of the save-or-update event that carries the entity. */
	protected String getEntityEventClass() {
		return "org.hibernate.event.SaveOrUpdateEvent";
	}

	/** The package of the entity action classes, with its trailing dot. */
	protected String getActionPackage() {
		return "org.hibernate.action.";
	}

	/** The cached accessors of the thread's state. */
	protected ReflectiveLookup.CachedLookup accessorOf(StatementRecorder.ThreadState frame) {
		return frame.accessorFactory();
	}
}
