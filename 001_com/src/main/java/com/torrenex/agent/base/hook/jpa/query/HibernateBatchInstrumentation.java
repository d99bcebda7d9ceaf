/*
 * Hooks Hibernate and JDBC methods so a StatementRecorder can record queries, batches, flush
 * actions, collection changes and entity loads. Two tables map each hooked method, named by class,
 * method name and JVM descriptor, to a handler name. The handlers here update the recorder's frame
 * that state() returns. traceStartWithTimer raises the two batch flags, traceStart, traceEnd and
 * traceError act only while both are set, and resetTimer lowers them again. Statements and entity
 * names are read through the frame's AccessorFactory, whose StatementAccessor finds fields by
 * reflection and retries in strict mode when the lenient read throws IllegalArgumentException.
 */
package com.torrenex.agent.base.hook.jpa.query;

import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.reflect.ReflectionUtil;
import com.torrenex.agent.base.util.reflect.ReflectiveLookup;

import java.lang.reflect.Field;

/**
 * Builds on InstrumentationBase with Hibernate class names, the two interception tables and the
 * handlers for them. The recorder and contextImpl fields come from the base class.
 */
public class HibernateBatchInstrumentation extends InstrumentationBase {

	/**
	 * The class constants use the slash-separated internal JVM form. Some table entries elsewhere
	 * spell class names with dots instead.
	 */
	static final String BATCHING_BATCH_CLASS = "org/hibernate/engine/jdbc/batch/internal/BatchingBatch";
	/**
	 * Used as the method name of the BatchingBatch entry that routes to the performExecution
	 * handler.
	 */
	static final String PERFORM_EXECUTION_METHOD = "performExecution";
	/**
	 * Ends with a slash, so appending a simple name such as "PersistentSet" gives a full internal
	 * class name for each persistent collection entry.
	 */
	static final String COLLECTION_PACKAGE = "org/hibernate/collection/internal/";
	/**
	 * ActionQueue is hooked once for each of seven addAction overloads, one per action class, and
	 * all of them route to the addAction handler.
	 */
	static final String ACTION_QUEUE_CLASS = "org/hibernate/engine/spi/ActionQueue";
	static final String STATEFUL_PERSISTENCE_CONTEXT_CLASS = "org/hibernate/engine/internal/StatefulPersistenceContext";
	/**
	 * QUERY_IMPL_CLASS through SESSION_IMPL_CLASS are in org/hibernate/internal. The next three
	 * constants are in org/hibernate/query/internal, and the query table lists both families side
	 * by side.
	 */
	static final String QUERY_IMPL_CLASS = "org/hibernate/internal/QueryImpl";
	static final String CRITERIA_IMPL_CLASS = "org/hibernate/internal/CriteriaImpl";
	static final String SQL_QUERY_IMPL_CLASS = "org/hibernate/internal/SQLQueryImpl";
	static final String COLLECTION_FILTER_IMPL_CLASS = "org/hibernate/internal/CollectionFilterImpl";
	static final String SESSION_IMPL_CLASS = "org/hibernate/internal/SessionImpl";
	static final String ABSTRACT_PRODUCED_QUERY_CLASS = "org/hibernate/query/internal/AbstractProducedQuery";
	/**
	 * Same simple name as COLLECTION_FILTER_IMPL_CLASS, but in the query/internal package. Both
	 * map to the query_3 handler.
	 */
	static final String QUERY_COLLECTION_FILTER_IMPL_CLASS = "org/hibernate/query/internal/CollectionFilterImpl";
	static final String NATIVE_QUERY_IMPL_CLASS = "org/hibernate/query/internal/NativeQueryImpl";

	/**
	 * Holds no state of its own. The recorder and the queryParameters switch go to
	 * InstrumentationBase.
	 */
	public HibernateBatchInstrumentation(StatementRecorder recorder, boolean queryParameters) {
		super(recorder, queryParameters);
	}

	// ## Timing and statement activation

	/** Enters the batch for the batching instance when the batch state is active and cascading */
	public void traceStart(@SuppressWarnings("rawtypes") Class instance, Object batching) {
		// No batch is entered while the recorder context is inactive, even when the batch flags
		// are set.
		if (contextImpl.isActive()) {
			// The frame holds the batch flags, the session tracking and the accessor factory, and
			// the handlers here share it.
			StatementRecorder.ThreadState frame = state();
			StatementRecorder.OperationBatch settings = frame.batch;
			// Both flags must be true. traceStartWithTimer sets them together and resetTimer
			// clears them together, so the check passes only between those two calls.
			if (settings.active && settings.cascade) {
				// Passes the batching object along with true, so the recorder can tie the batch to
				// that instance.
				recorder.enterBatch(frame, batching, true);
			}
		}
	}

	/**
	 * Closes the batch entered by traceStart. It tests only the two flags and not
	 * contextImpl.isActive.
	 */
	public void traceEnd(@SuppressWarnings("rawtypes") Class instance) {
		StatementRecorder.ThreadState frame = state();
		StatementRecorder.OperationBatch settings = frame.batch;
		// Same test as traceStart, so the endBatch call pairs with the enterBatch made under these
		// flags.
		if (settings.active && settings.cascade) {
			recorder.endBatch(frame);
		}
	}

	/**
	 * Exceptional exit for the same batch. It calls leaveBatch rather than endBatch, so the
	 * recorder can tell a failed batch from one that finished.
	 */
	public void traceError(Throwable cause, @SuppressWarnings("rawtypes") Class instance) {
		StatementRecorder.ThreadState frame = state();
		StatementRecorder.OperationBatch settings = frame.batch;
		if (settings.active && settings.cascade) {
			recorder.leaveBatch(frame);
		}
	}

	// ## Statement capture

	@Override
	public void traceStatement(@SuppressWarnings("rawtypes") Class instance, Object batching) {
		// While the context is active, reads the batching instance's current statement and hands
		// it to the recorder as pending.
		if (contextImpl.isActive()) {
			StatementRecorder.ThreadState frame = state();
			// The factory belongs to the frame, so reflective field lookups are cached per frame
			// and not shared across frames.
			AccessorFactory builder = contextBuilder(frame);
			// Tries a lenient read first and, on IllegalArgumentException, a strict one.
			Object statement = builder.readStatement(instance, batching);
			// The statement is registered with null as the third argument.
			recorder.trackPending(frame, statement, null);
		}
	}

	// ## Timing

	public void traceStartWithTimer(@SuppressWarnings("rawtypes") Class instance1, Object instance) {
		// Arms the batch flags only while the context is active. If it is inactive, the flags keep
		// whatever value they had.
		if (contextImpl.isActive()) {
			StatementRecorder.ThreadState frame = state();
			// Both the active and cascade flags of the batch are switched on together. The traceStart, traceEnd
			// and traceError checks need both of them to be true.
			frame.batch.setState(true, true);
		}
	}

	// ## Timing

	public void resetTimer(@SuppressWarnings("rawtypes") Class instance) {
		// Clears both flags with no context check. After this call, traceStart, traceEnd and
		// traceError do nothing until traceStartWithTimer runs again.
		StatementRecorder.ThreadState frame = state();
		frame.batch.setState(false, false);
	}

	// ## Entity capture

	public void captureEntityName(@SuppressWarnings("rawtypes") Class instance, Object instance1) {
		// Nothing is captured while the context is inactive.
		if (contextImpl.isActive()) {
			StatementRecorder.ThreadState frame = state();
			// The sessions slot of the frame holds at most one span, which is created lazily
			// below.
			StatementRecorder.SessionTracking entity = frame.sessions;
			// Only the first entity name seen in a frame is kept. Later calls, including repeats
			// for the same entity, leave the existing span untouched and skip the reflective
			// lookup.
			if (entity.span == null) {
				// Reuses the frame's cached accessor, so the loader's entityName field is looked
				// up only once per accessor.
				AccessorFactory builder = contextBuilder(frame);
				// Resolves the name from the loader object's entityName field, with a strict retry
				// if the lenient read fails.
				String name = builder.resolveEntityName(instance1);
				// The session span is built with the resolved name and kind 4 (KIND_GET).
				entity.span = new StatementRecorder.StatisticsSpan(contextImpl, name, 4, null);
			}
		}
	}

	/** Ends a batch normally */
	public void endBatch(@SuppressWarnings("rawtypes") Class instance) {
		// This is the normal-completion counterpart to endBatchOnError; the session is finished
		// instead of cleared.
		recorder.finishSession();
	}

	/** Ends a batch on error */
	public void endBatchOnError(Throwable cause, @SuppressWarnings("rawtypes") Class instance) {
		// On an exception the session is cleared rather than finished, so the error path stays distinct
		// from normal completion.
		recorder.clearSession();
	}

	// ## Query implementation

	@Override
	public InterceptionMethod[] getQueryInterceptions() {
		// Each entry gives the owning class, the method name, the JVM descriptor, a numeric flag
		// and the handler name. The list, iterate, scroll and executeUpdate methods of QueryImpl
		// route to query_0, and so do the doList, doScroll and doExecuteUpdate methods of
		// AbstractProducedQuery. AbstractProducedQuery.iterate is the exception and goes to
		// abstractIterate. SQLQueryImpl and NativeQueryImpl share query_1, both
		// CollectionFilterImpl classes share query_3, CriteriaImpl maps to criteria, and
		// SessionImpl.autoFlushIfRequired maps to autoFlush with a flag different from the other
		// entries.
		return new InterceptionMethod[] {
			// --- query started
			// org.hibernate.internal.QueryImpl
			new InterceptionDefinition(QUERY_IMPL_CLASS, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 256)
				.setTargetMethodName("query_0"),
			new InterceptionDefinition(QUERY_IMPL_CLASS, "list", "()Ljava/util/List;", 256)
				.setTargetMethodName("query_0"),
			new InterceptionDefinition(QUERY_IMPL_CLASS, "iterate", "()Ljava/util/Iterator;", 256).setTargetMethodName("query_0"),
			new InterceptionDefinition(QUERY_IMPL_CLASS, "executeUpdate", "()I", 256).setTargetMethodName("query_0"),
			// org.hibernate.internal.CriteriaImpl
			new InterceptionDefinition(CRITERIA_IMPL_CLASS, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 256)
				.setTargetMethodName("criteria"),
			new InterceptionDefinition(CRITERIA_IMPL_CLASS, "list", "()Ljava/util/List;", 256)
				.setTargetMethodName("criteria"),
			// org.hibernate.internal.SQLQueryImpl
			new InterceptionDefinition(SQL_QUERY_IMPL_CLASS, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 256)
				.setTargetMethodName("query_1"),
			new InterceptionDefinition(SQL_QUERY_IMPL_CLASS, "list", "()Ljava/util/List;", 256)
				.setTargetMethodName("query_1"),
			new InterceptionDefinition(SQL_QUERY_IMPL_CLASS, "iterate", "()Ljava/util/Iterator;", 256)
				.setTargetMethodName("query_1"),
			new InterceptionDefinition(SQL_QUERY_IMPL_CLASS, "executeUpdate", "()I", 256)
				.setTargetMethodName("query_1"),
			// org.hibernate.internal.CollectionFilterImpl
			new InterceptionDefinition(COLLECTION_FILTER_IMPL_CLASS, "list", "()Ljava/util/List;", 256)
				.setTargetMethodName("query_3"),
			new InterceptionDefinition(COLLECTION_FILTER_IMPL_CLASS, "iterate", "()Ljava/util/Iterator;", 256)
				.setTargetMethodName("query_3"),
			// org.hibernate.internal.SessionImpl
			new InterceptionDefinition(SESSION_IMPL_CLASS, "autoFlushIfRequired", "(Ljava/util/Set;)Z", 16640)
				.setTargetMethodName("autoFlush"),
			// org.hibernate.query.internal.AbstractProducedQuery
			new InterceptionDefinition(ABSTRACT_PRODUCED_QUERY_CLASS, "doScroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;", 256)
				.setTargetMethodName("query_0"),
			new InterceptionDefinition(ABSTRACT_PRODUCED_QUERY_CLASS, "doList", "()Ljava/util/List;", 256)
				.setTargetMethodName("query_0"),
			new InterceptionDefinition(ABSTRACT_PRODUCED_QUERY_CLASS, "iterate", "()Ljava/util/Iterator;", 256)
				.setTargetMethodName("abstractIterate"),
			new InterceptionDefinition(ABSTRACT_PRODUCED_QUERY_CLASS, "doExecuteUpdate", "()I", 256)
				.setTargetMethodName("query_0"),
			// org.hibernate.query.internal.CollectionFilterImpl
			new InterceptionDefinition(QUERY_COLLECTION_FILTER_IMPL_CLASS, "list", "()Ljava/util/List;", 256)
				.setTargetMethodName("query_3"),
			new InterceptionDefinition(QUERY_COLLECTION_FILTER_IMPL_CLASS, "iterate", "()Ljava/util/Iterator;", 256)
				.setTargetMethodName("query_3"),
			// org.hibernate.query.internal.NativeQueryImpl
			new InterceptionDefinition(NATIVE_QUERY_IMPL_CLASS, "doScroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;", 256)
				.setTargetMethodName("query_1"),
			new InterceptionDefinition(NATIVE_QUERY_IMPL_CLASS, "doList", "()Ljava/util/List;", 256)
				.setTargetMethodName("query_1"),
			new InterceptionDefinition(NATIVE_QUERY_IMPL_CLASS, "doExecuteUpdate", "()I", 256)
				.setTargetMethodName("query_1"),
		};
	}

	/**
	 * Lists the hooks for cascading, batching, flushing, collection changes and entity loading. It
	 * is separate from the query table.
	 */
	@Override
	public InterceptionMethod[] getBatchInterceptions() {
		// Built ahead of the array because the same object is used twice. It is attached with
		// setEnterInterceptors to the four-argument SharedSessionContractImplementor overload of
		// load, and it also appears in the array as its own entry for the five-argument overload
		// that takes a Boolean.
		InterceptionDefinition loadPlan = new InterceptionDefinition("org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader", "load", "(Ljava/io/Serializable;Ljava/lang/Object;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;Lorg/hibernate/LockOptions;Ljava/lang/Boolean;)Ljava/lang/Object;", 256)
			.setTargetMethodName("loadPlan");
		// setEnterParameterIndices points at positions in the descriptor. Both Cascade.cascade
		// overloads pick their first Object argument: index 1 in (EntityPersister, Object, Object)
		// and index 4 in the six-argument form. The indexed add, set and addAll overloads of the
		// lists and bags use index 1, which skips the leading int. PersistentMap.put passes index
		// 0 and index 1, the key and the value. Each of Hibernate's session-type variants has its
		// own load and initializeEntity entry, so every descriptor form is matched.
		return new InterceptionMethod[] {
			// ## Activation
			// org.hibernate.engine.internal.Cascade
			new InterceptionDefinition("org/hibernate/engine/internal/Cascade", "cascade", "(Lorg/hibernate/persister/entity/EntityPersister;Ljava/lang/Object;Ljava/lang/Object;)V", 16384)
				.setTargetMethodName("cascade")
				.setEnterParameterIndices(1),
			// org.hibernate.engine.internal.Cascade
			new InterceptionDefinition("org/hibernate/engine/internal/Cascade", "cascade", "(Lorg/hibernate/engine/spi/CascadingAction;Lorg/hibernate/engine/internal/CascadePoint;Lorg/hibernate/event/spi/EventSource;Lorg/hibernate/persister/entity/EntityPersister;Ljava/lang/Object;Ljava/lang/Object;)V", 16384)
				.setTargetMethodName("cascade")
				.setEnterParameterIndices(4),
			// org.hibernate.engine.jdbc.batch.internal.BatchingBatch
			new InterceptionDefinition(BATCHING_BATCH_CLASS, "addToBatch", "()V", 6144)
				.setTargetMethodName("addToBatch"),
			// org.hibernate.engine.jdbc.batch.internal.BatchingBatch
			new InterceptionDefinition(BATCHING_BATCH_CLASS, PERFORM_EXECUTION_METHOD, "()V", 16384)
				.setTargetMethodName("performExecution"),
			// java.sql.Statement
			new InterceptionDefinition("java/sql/Statement", "executeBatch", "()[I", 8512)
				.setTargetMethodName("execBatch"),
			// java.sql.Statement
			new InterceptionDefinition("java/sql/Statement", "executeLargeBatch", "()[J", 8512)
				.setTargetMethodName("execBatch"),
			// org.hibernate.action.internal.CollectionUpdateAction
			new InterceptionDefinition("org.hibernate.action.internal.CollectionUpdateAction", "execute", "()V", 0).setTargetMethodName("execute"),
			// org.hibernate.action.internal.CollectionRemoveAction
			new InterceptionDefinition("org.hibernate.action.internal.CollectionRemoveAction", "execute", "()V", 0).setTargetMethodName("execute"),
			// org.hibernate.action.internal.CollectionRecreateAction
			new InterceptionDefinition("org.hibernate.action.internal.CollectionRecreateAction", "execute", "()V", 0).setTargetMethodName("execute"),
			// org.hibernate.action.internal.EntityUpdateAction
			new InterceptionDefinition("org.hibernate.action.internal.EntityUpdateAction", "execute", "()V", 0).setTargetMethodName("execute"),
			// org.hibernate.action.internal.EntityIdentityInsertAction
			new InterceptionDefinition("org.hibernate.action.internal.EntityIdentityInsertAction", "execute", "()V", 0).setTargetMethodName("execute"),
			// org.hibernate.action.internal.EntityDeleteAction
			new InterceptionDefinition("org.hibernate.action.internal.EntityDeleteAction", "execute", "()V", 0).setTargetMethodName("execute"),
			// org.hibernate.action.internal.EntityInsertAction
			new InterceptionDefinition("org.hibernate.action.internal.EntityInsertAction", "execute", "()V", 0).setTargetMethodName("execute"),
			// --- CollectionRecreateAction
			// org.hibernate.engine.spi.ActionQueue
			new InterceptionDefinition(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/CollectionRecreateAction;)V", 6144)
				.setTargetMethodName("addAction")
				.setEnterParameterIndices(0),
			// --- CollectionRemoveAction
			// org.hibernate.engine.spi.ActionQueue
			new InterceptionDefinition(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/CollectionRemoveAction;)V", 6144)
				.setTargetMethodName("addAction")
				.setEnterParameterIndices(0),
			// --- CollectionUpdateAction
			// org.hibernate.engine.spi.ActionQueue
			new InterceptionDefinition(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/CollectionUpdateAction;)V", 6144)
				.setTargetMethodName("addAction")
				.setEnterParameterIndices(0),
			// --- EntityDeleteAction
			// org.hibernate.engine.spi.ActionQueue
			new InterceptionDefinition(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/EntityDeleteAction;)V", 6144)
				.setTargetMethodName("addAction")
				.setEnterParameterIndices(0),
			// --- EntityIdentityInsertAction
			// org.hibernate.engine.spi.ActionQueue
			new InterceptionDefinition(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/EntityIdentityInsertAction;)V", 6144)
				.setTargetMethodName("addAction")
				.setEnterParameterIndices(0),
			// --- EntityInsertAction
			// org.hibernate.engine.spi.ActionQueue
			new InterceptionDefinition(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/EntityInsertAction;)V", 6144)
				.setTargetMethodName("addAction")
				.setEnterParameterIndices(0),
			// --- EntityUpdateAction
			// org.hibernate.engine.spi.ActionQueue
			new InterceptionDefinition(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/EntityUpdateAction;)V", 6144)
				.setTargetMethodName("addAction")
				.setEnterParameterIndices(0),
			// org.hibernate.event.internal.DefaultFlushEntityEventListener
			new InterceptionDefinition("org/hibernate/event/internal/DefaultFlushEntityEventListener", "onFlushEntity", "(Lorg/hibernate/event/spi/FlushEntityEvent;)V", 16384)
				.setTargetMethodName("onFlushEntity")
				.setEnterParameterIndices(0),
			// ## Event
			// org.hibernate.event.internal.AbstractFlushingEventListener
			new InterceptionDefinition("org/hibernate/event/internal/AbstractFlushingEventListener", "flushEverythingToExecutions", "(Lorg/hibernate/event/spi/FlushEvent;)V", 16384)
				.setTargetMethodName("flushEverything"),
			// org.hibernate.event.internal.DefaultSaveOrUpdateEventListener
			new InterceptionDefinition("org/hibernate/event/internal/DefaultSaveOrUpdateEventListener", "entityIsPersistent", "(Lorg/hibernate/event/spi/SaveOrUpdateEvent;)Ljava/io/Serializable;", 6144)
				.setTargetMethodName("entityIs")
				.setEnterParameterIndices(0),
			// org.hibernate.event.internal.DefaultSaveOrUpdateEventListener
			new InterceptionDefinition("org/hibernate/event/internal/DefaultSaveOrUpdateEventListener", "entityIsDetached", "(Lorg/hibernate/event/spi/SaveOrUpdateEvent;)V", 6144)
				.setTargetMethodName("entityIs")
				.setEnterParameterIndices(0),
			// ## Collection
			// org.hibernate.engine.internal.StatefulPersistenceContext
			new InterceptionDefinition(STATEFUL_PERSISTENCE_CONTEXT_CLASS, "addCollection", "(Lorg/hibernate/collection/spi/PersistentCollection;Lorg/hibernate/engine/spi/CollectionEntry;Ljava/io/Serializable;)V", 6144)
				.setTargetMethodName("collectionAdd")
				.setEnterParameterIndices(0),
			// org.hibernate.engine.internal.StatefulPersistenceContext
			new InterceptionDefinition(STATEFUL_PERSISTENCE_CONTEXT_CLASS, "addCollection", "(Lorg/hibernate/collection/spi/PersistentCollection;Lorg/hibernate/persister/collection/CollectionPersister;)V", 6144)
				.setTargetMethodName("collectionAdd")
				.setEnterParameterIndices(0),
			// ## Activating loading
			// org.hibernate.engine.internal.TwoPhaseLoad
			new InterceptionDefinition("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity", "(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SessionImplementor;Lorg/hibernate/event/spi/PreLoadEvent;Lorg/hibernate/event/spi/PostLoadEvent;)V", 6144)
				.setTargetMethodName("initializeEntity")
				.setEnterParameterIndices(0),
			// org.hibernate.loader.entity.AbstractEntityLoader
			new InterceptionDefinition("org/hibernate/loader/entity/AbstractEntityLoader", "load", "(Lorg/hibernate/engine/spi/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;Lorg/hibernate/LockOptions;)Ljava/lang/Object;", 256)
				.setTargetMethodName("load"),
			// ## Collection operations
			// org.hibernate.collection.internal.PersistentSet
			new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentSet", "add", "(Ljava/lang/Object;)Z", 6144)
				.setTargetMethodName("collectionAdd")
				.setEnterParameterIndices(0),
			// org.hibernate.collection.internal.PersistentSet
			new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentSet", "addAll", "(Ljava/util/Collection;)Z", 6144)
				.setTargetMethodName("collectionAddAll")
				.setEnterParameterIndices(0),
			// org.hibernate.collection.internal.PersistentMap
			new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentMap", "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", 6144)
				.setTargetMethodName("mapPut")
				.setEnterParameterIndices(0, 1),
			// org.hibernate.collection.internal.PersistentMap
			new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentMap", "putAll", "(Ljava/util/Map;)V", 6144)
				.setTargetMethodName("mapPutAll")
				.setEnterParameterIndices(0),
			// org.hibernate.collection.internal.PersistentList
			new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentList", "add", "(Ljava/lang/Object;)Z", 6144)
				.setTargetMethodName("collectionAdd")
				.setEnterParameterIndices(0),
			// org.hibernate.collection.internal.PersistentList
			new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentList", "add", "(ILjava/lang/Object;)V", 6144)
				.setTargetMethodName("collectionAdd")
				.setEnterParameterIndices(1),
			// org.hibernate.collection.internal.PersistentList
			new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentList", "addAll", "(Ljava/util/Collection;)Z", 6144)
				.setTargetMethodName("collectionAddAll")
				.setEnterParameterIndices(0),
			// org.hibernate.collection.internal.PersistentList
			new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentList", "addAll", "(ILjava/util/Collection;)Z", 6144)
				.setTargetMethodName("collectionAddAll")
				.setEnterParameterIndices(1),
			// org.hibernate.collection.internal.PersistentList
			new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentList", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144)
				.setTargetMethodName("collectionAdd")
				.setEnterParameterIndices(1),
			// org.hibernate.collection.internal.PersistentBag
			new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentBag", "add", "(Ljava/lang/Object;)Z", 6144)
				.setTargetMethodName("collectionAdd")
				.setEnterParameterIndices(0),
			// org.hibernate.collection.internal.PersistentBag
			new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentBag", "add", "(ILjava/lang/Object;)V", 6144)
				.setTargetMethodName("collectionAdd")
				.setEnterParameterIndices(1),
			// org.hibernate.collection.internal.PersistentBag
			new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentBag", "addAll", "(Ljava/util/Collection;)Z", 6144)
				.setTargetMethodName("collectionAddAll")
				.setEnterParameterIndices(0),
			// org.hibernate.collection.internal.PersistentBag
			new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentBag", "addAll", "(ILjava/util/Collection;)Z", 6144)
				.setTargetMethodName("collectionAddAll")
				.setEnterParameterIndices(1),
			// org.hibernate.collection.internal.PersistentBag
			new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144)
				.setTargetMethodName("collectionAdd")
				.setEnterParameterIndices(1),
			// org.hibernate.collection.internal.PersistentIdentifierBag
			new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentIdentifierBag", "add", "(Ljava/lang/Object;)Z", 6144)
				.setTargetMethodName("collectionAdd")
				.setEnterParameterIndices(0),
			// org.hibernate.collection.internal.PersistentIdentifierBag
			new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentIdentifierBag", "add", "(ILjava/lang/Object;)V", 6144)
				.setTargetMethodName("collectionAdd")
				.setEnterParameterIndices(1),
			// org.hibernate.collection.internal.PersistentIdentifierBag
			new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentIdentifierBag", "addAll", "(Ljava/util/Collection;)Z", 6144)
				.setTargetMethodName("collectionAddAll")
				.setEnterParameterIndices(0),
			// org.hibernate.collection.internal.PersistentIdentifierBag
			new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentIdentifierBag", "addAll", "(ILjava/util/Collection;)Z", 6144)
				.setTargetMethodName("collectionAddAll")
				.setEnterParameterIndices(1),
			// org.hibernate.collection.internal.PersistentIdentifierBag
			new InterceptionDefinition(COLLECTION_PACKAGE + "PersistentIdentifierBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144)
				.setTargetMethodName("collectionAdd")
				.setEnterParameterIndices(1),
			// org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader
			new InterceptionDefinition("org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader", "load", "(Ljava/io/Serializable;Ljava/lang/Object;Lorg/hibernate/engine/spi/SessionImplementor;Lorg/hibernate/LockOptions;)Ljava/lang/Object;", 256)
				.setTargetMethodName("loadPlan"),
			// org.hibernate.engine.internal.TwoPhaseLoad
			new InterceptionDefinition("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity", "(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SessionImplementor;Lorg/hibernate/event/spi/PreLoadEvent;)V", 6144)
				.setTargetMethodName("initializeEntity")
				.setEnterParameterIndices(0),
			// org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader
			new InterceptionDefinition("org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader", "load", "(Ljava/io/Serializable;Ljava/lang/Object;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;Lorg/hibernate/LockOptions;)Ljava/lang/Object;", 256)
				.setTargetMethodName("loadPlan")
				.setEnterInterceptors(loadPlan),
			// org.hibernate.engine.internal.TwoPhaseLoad
			new InterceptionDefinition("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity", "(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SharedSessionContractImplementor;Lorg/hibernate/event/spi/PreLoadEvent;)V", 6144)
				.setTargetMethodName("initializeEntity")
				.setEnterParameterIndices(0),
			// org.hibernate.loader.entity.AbstractEntityLoader
			new InterceptionDefinition("org/hibernate/loader/entity/AbstractEntityLoader", "load", "(Lorg/hibernate/engine/spi/SharedSessionContractImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;Lorg/hibernate/LockOptions;)Ljava/lang/Object;", 256)
				.setTargetMethodName("load"),
			// org.hibernate.engine.internal.TwoPhaseLoad
			new InterceptionDefinition("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity", "(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SharedSessionContractImplementor;Lorg/hibernate/event/spi/PreLoadEvent;Ljava/lang/Iterable;)V", 6144)
				.setTargetMethodName("initializeEntity")
				.setEnterParameterIndices(0),
			// org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader
			loadPlan,
			// org.hibernate.loader.entity.AbstractEntityLoader
			new InterceptionDefinition("org/hibernate/loader/entity/AbstractEntityLoader", "load", "(Lorg/hibernate/engine/spi/SharedSessionContractImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;Lorg/hibernate/LockOptions;Ljava/lang/Boolean;)Ljava/lang/Object;", 256)
				.setTargetMethodName("load"),
		};
	}

	/**
	 * Captures a query. NativeQueryImpl is recorded with flag 1, other queries with 0.
	 */
	public void traceNativeQuery(@SuppressWarnings("rawtypes") Class instance, Object query) {
		// The query is recorded only while the context is active.
		if (contextImpl.isActive()) {
			// Defaults to 0. A null query keeps 0 and is still passed to recordStatement.
			int obj = 0;
			// Tests the runtime class name by suffix. For example,
			// org.hibernate.query.internal.NativeQueryImpl gives 1, while
			// org.hibernate.internal.SQLQueryImpl gives 0 even though both route to query_1.
			if (query != null && query.getClass().getName().endsWith("NativeQueryImpl")) {
				obj = 1;
			}
			// Passes the flag and the query object to InstrumentationBase's recordStatement.
			recordStatement(obj, query);
		}
	}

	/** Ends a query normally */
	public void endNativeQuery(@SuppressWarnings("rawtypes") Class instance) {
		// Runs with no context check and finishes the session. The error path below clears it
		// instead.
		recorder.finishSession();
	}

	/** Ends a query on error */
	public void endNativeQueryOnError(Throwable cause, @SuppressWarnings("rawtypes") Class instance) {
		// Clears the session rather than finishing it. The cause is not passed on.
		recorder.clearSession();
	}

	/**
	 * Uses the dotted class-name form, not the slash form of the constants above.
	 */
	@Override
	protected String getEntityEventClass() {
		// SaveOrUpdateEvent is the parameter type of the two DefaultSaveOrUpdateEventListener
		// entries in the batch table.
		return "org.hibernate.event.spi.SaveOrUpdateEvent";
	}

	/**
	 * Overrides the action package for the base class.
	 */
	@Override
	protected String getActionPackage() {
		// Keeps the trailing dot after the package name.
		return "org.hibernate.action.internal.";
	}

	// ## Access building

	protected AccessorFactory contextBuilder(StatementRecorder.ThreadState frame) {
		// Each frame owns its factory, so the StatementAccessor instances the factory caches live
		// as long as that frame.
		return frame.accessorFactory();
	}

	/**
	 * Hands the base class the same per-frame factory that contextBuilder returns, typed as its
	 * CachedLookup parent.
	 */
	@Override
	protected ReflectiveLookup.CachedLookup accessorOf(StatementRecorder.ThreadState frame) {
		// Because this delegates, the base class and the handlers here share one cache per frame.
		return contextBuilder(frame);
	}

	// ## Context and access builders

	/**
	 * Accessor factory creating statement accessors.
	 */
	public static class AccessorFactory extends ReflectiveLookup.CachedLookup {
		/**
		 * The hook that create() calls. A subclass can override it to supply its own
		 * StatementAccessor subtype.
		 */
		protected StatementAccessor newStatementAccessor() {
			return new StatementAccessor();
		}

		/** Reads the entity name of the loader, retrying in strict mode */
		public String resolveEntityName(Object action) {
			// The first attempt uses false for both the lookup and the read. If either throws
			// IllegalArgumentException, both are repeated with true, and an exception from the
			// strict attempt reaches the caller.
			try {
				return ((StatementAccessor)get(action, false)).readEntityName(false, action);
			} catch (IllegalArgumentException e) {
				// The strict retry may use a different cached accessor, because get receives the
				// strict flag as well as the object.
				return ((StatementAccessor)get(action, true)).readEntityName(true, action);
			}
		}

		/** Reads the current active statement of the batching instance */
		public Object readStatement(@SuppressWarnings("rawtypes") Class instance, Object batching) {
			// Same lenient-then-strict pattern as resolveEntityName, applied to the batching
			// object's currentStatement field.
			try {
				return ((StatementAccessor)get(batching, false)).readStatement(false, instance, batching);
			} catch (IllegalArgumentException e) {
				// The strict path passes true to get and to readStatement. Anything it throws is
				// not caught here.
				return ((StatementAccessor)get(batching, true)).readStatement(true, instance, batching);
			}
		}

		/**
		 * The CachedLookup creation hook. It delegates to newStatementAccessor so subclasses only
		 * override that method.
		 */
		@Override
		protected Object create() {
			// Each call returns a fresh accessor whose fields both start at the unsetField
			// sentinel.
			return newStatementAccessor();
		}
	}

	/**
	 * Statement accessor. Uses reflection lookups to read the current statement and the loader's entity name.
	 */
	public static class StatementAccessor extends ReflectiveLookup {
		/**
		 * Stays at the unsetField sentinel until resolveField replaces it with the looked-up
		 * field.
		 */
		Field statementField = ReflectiveLookup.unsetField;
		/**
		 * Resolved once, on the first readEntityName call, then reused for every later action this
		 * accessor reads.
		 */
		Field entityNameField = ReflectiveLookup.unsetField;

		/** Reads the entity name of the loader */
		public String readEntityName(boolean strict, Object action) {
			// Only the first call on this accessor runs the lookup. Later calls skip it whatever
			// object they receive.
			if (entityNameField == ReflectiveLookup.unsetField) {
				// org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader
				Class<?> loader = ReflectionUtil.findClass(action, "org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader").type;
				// The field is looked up on the declaring loader class, not on the runtime class
				// of the action.
				entityNameField = ReflectionUtil.findField(loader, "entityName").field;
			}
			// The strict flag goes to the read. The caller retries strictly when the lenient read
			// throws IllegalArgumentException.
			return (String)getFieldValue(strict, entityNameField, action);
		}

		/** Reads the current active statement of the batching instance */
		public Object readStatement(boolean strict, @SuppressWarnings("rawtypes") Class instance, Object batching) {
			// Unlike entityNameField, this field is passed through resolveField on every call with
			// the current value, the instance class and the name currentStatement.
			statementField = resolveField(statementField, instance, "currentStatement");
			// Reads currentStatement from the batching object with the caller's strict flag.
			return getFieldValue(strict, statementField, batching);
		}
	}
}
