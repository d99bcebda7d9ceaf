/*
 * Records synchronous MongoDB driver calls as trace entries. getInterceptionMethods lists the
 * driver methods to hook, and each hooked call reaches a trace handler on entry and the matching
 * end handler on exit. A trace handler runs only when currentContext() yields the per-thread
 * ThreadContext. It reads collection names, filters and opcodes from driver objects through a
 * MongoAccessor that looks up fields and methods reflectively, formats a statement such as
 * "[users] find {age: ?}", asks a subclass builder for a TraceEntry, and passes that entry to
 * ErrorReporter.finishMetric. The end handler on the same thread takes the entry the thread
 * context holds, opens it, runs beforePublish and hands it to the subclass's publish, so each
 * trace call must precede its end call on that thread, and an end call that finds no entry does
 * nothing.
 */
package com.torrenex.agent.base.cassandra;

import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.interception.MetaData;
import com.torrenex.agent.base.interception.Unit;
import com.torrenex.agent.base.flags.BaseConfig;
import com.torrenex.agent.base.flags.BaseInterceptor;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.support.InstrumentationState;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.reflect.ReflectiveLookup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import static com.torrenex.agent.base.util.ClassDefiner.MONGO_SYNC;

/**
 * Base interceptor that records operations of the synchronous MongoDB drivers.
 */
public abstract class MongoInterceptor extends BaseInterceptor {

	/**
	 * A Metric for one Mongo operation that also carries the operation kind, one of the OP_*
	 * codes, and an optional label that can be read only once.
	 */
	public static class TraceEntry extends Metric {
		/**
		 * One of OP_QUERY to OP_OTHER, set by both the constructor and reset so that a reused
		 * entry never keeps the kind of its previous operation.
		 */
		private int kind;
		/**
		 * Becomes null after the first takeLabel call, so a label is handed out at most once for
		 * each bind.
		 */
		private String label;

		public TraceEntry(ProbeContext context, int kind, String operation, String label,
				ProbeDescriptor meta) {
			// With no descriptor the metric name is the bare operation text. With a descriptor it
			// is the descriptor's prefix for this kind placed in front of the operation, the same
			// rule reset applies.
			super(context, meta == null ? operation : (meta.getMeta().labelPrefix(kind) + operation));
			this.kind = kind;
			this.label = label;
		}

		/**
		 * Exposes the OP_* code to subclasses, because getKind reports a fixed value for every
		 * Mongo entry and cannot tell the operations apart.
		 */
		protected int getOperationKind() {
			return kind;
		}

		@Override
		public int getKind() {
			// This is the same constant for every entry regardless of the operation kind. Code
			// that needs to know whether an operation was a query, update, insert and so on must
			// use getOperationKind.
			return -35;
		}

		/**
		 * The first call returns the stored label and clears the field, so a second call returns
		 * null until reset stores a new label.
		 */
		public String takeLabel() {
			String result = label;
			label = null;
			return result;
		}

		/**
		 * Rebinds an existing entry to a new context and name instead of allocating a new one. It
		 * sets kind and label before bind, builds the name by the same rule as the constructor,
		 * and returns this so a call can be chained.
		 */
		public TraceEntry reset(ProbeContext context, int kind, String operation, String label,
				ProbeDescriptor meta) {
			this.kind = kind;
			this.label = label;
			bind(context, meta == null ? operation
					: (meta.getMeta().labelPrefix(kind) + operation));
			return this;
		}

	}

	/**
	 * Holds per-thread state for one interceptor. The ThreadLocal in the enclosing class creates
	 * one instance per thread, so the fields below are never shared between threads and need no
	 * locking.
	 */
	public static class ThreadContext extends BaseInterceptor.ThreadState<MongoAccessor> {

		/**
		 * Set by traceIterator when the iterator class matches neither map-reduce nor distinct.
		 * endIterator reads and clears it, so that an unmatched iterator call finishes no entry
		 * and the next iterator call starts with the flag false.
		 */
		public boolean unmatchedCursor;

		/**
		 * The entry a subclass reuses for each operation of this thread.
		 */
		public TraceEntry traceEntry;

		/**
		 * Private, so instances are created only by the contexts ThreadLocal of the enclosing
		 * interceptor, which passes itself as the owner.
		 */
		private ThreadContext(BaseInterceptor interceptor) {
			super(interceptor);
		}

		/**
		 * Hands out the entry the last trace call built once; the next trace call may then start.
		 */
		public TraceEntry takeEntry(BaseInterceptor owner) {
			// Reads the slot inherited from ThreadState; the cast assumes that only TraceEntry
			// objects are ever stored in lastSpan for this interceptor.
			TraceEntry entry = (TraceEntry) lastSpan;
			// Clearing the slot makes a second end call for the same operation find null, so
			// finishEntry publishes each entry at most once.
			lastSpan = null;
			return entry;
		}

		/**
		 * Held weakly so that this cache does not keep the holder reachable; once the holder has
		 * been collected, get() returns null and a fresh holder is fetched.
		 */
		private WeakReference<MongoAsyncRecorder.OperationAccessor> holderRef = null;
		/**
		 * The identity the cached holder belongs to; a different identity on the next call means
		 * the cached holder is not reused.
		 */
		private int holderIdentity;

		// The holder is cached for the identity of the last seen target.
		public MongoAsyncRecorder.OperationAccessor getReflectionHolder(WrapperSupport reflectionsSupport) {
			// The identity of the current target is the cache key; the holder is reused only while
			// the same identity keeps arriving on this thread.
			int identity = reflectionsSupport.getIdentity();
			// holderIdentity starts at 0, so holderRef is checked for null before it is read.
			MongoAsyncRecorder.OperationAccessor h = (holderIdentity == identity && holderRef != null)
					? holderRef.get() : null;
			// Cache hit: the identity matches and the weak referent is still alive.
			if (h != null)
				return h;
			// Cache miss, either because the identity changed or because the referent was
			// collected. The holder is fetched again and both the reference and the identity are
			// replaced together, so they always describe the same target.
			h = reflectionsSupport.getAsyncReflectionHolder();
			holderRef = new WeakReference<>(h);
			holderIdentity = identity;
			return h;
		}

	}

	/**
	 * Reads driver objects by reflection. Every Method and Field slot starts as the unsetMethod or
	 * unsetField marker, and each accessor passes its slot to resolveDeclaredMethod or
	 * resolveField and stores the result back, so whatever the resolver returns becomes the
	 * starting value for the next call on the same slot.
	 */
	public static class MongoAccessor extends ReflectiveLookup {

		public MongoAccessor(String className) {
			super();
			// Kept for appendNamespace, which passes it to contextImpl.isTraced to decide how a
			// non-String namespace object is read.
			this.driverClassName = className;
		}

		/**
		 * Final and set once in the constructor; appendNamespace reads it on every statement that
		 * has a non-String namespace.
		 */
		final String driverClassName;
		/**
		 * Getters reached by more than one path, such as queryGetter and mapReduceQueryGetter for
		 * "getQuery", each use a separate slot, so every call site keeps its own resolved method.
		 */
		Method opCodeGetter = unsetMethod;
		Method valueGetter = unsetMethod;
		Method nameGetter = unsetMethod;
		Method queryGetter = unsetMethod;
		Method mapReduceQueryGetter = unsetMethod;
		Method filterGetter = unsetMethod;
		Method namespaceGetter = unsetMethod;
		Method collectionNameGetter = unsetMethod;
		Method commandNamespaceGetter = unsetMethod;
		/**
		 * Field slots, likewise one per call site. groupFilterField is filled by getDistinctFilter
		 * and distinctNamespaceField by getBulkNamespace, so the slot names do not describe where
		 * each one is used.
		 */
		Field keysField = unsetField;
		Field filterField = unsetField;
		Field namespaceField = unsetField;
		Field distinctNamespaceField = unsetField;
		Field groupFilterField = unsetField;
		Field mapReduceNamespaceField = unsetField;
		Field fieldNameField = unsetField;
		Field commandOperationsField = unsetField;
		Field operationsField = unsetField;
		Field bulkNamespaceField = unsetField;

		/**
		 * Reads the "filter" field of the given object. recordMapReduce uses it on the map-reduce
		 * iterable to get the filter shown in the statement.
		 */
		public Object getFilter(Object bulkWrite) {
			filterField = resolveField(filterField, bulkWrite.getClass(), "filter");
			return getFieldValue(false, filterField, bulkWrite);
		}

		/**
		 * Reads the "namespace" field and then the collection name from it. A null field value
		 * gives null, and recordMapReduce then builds no entry.
		 */
		public String getNamespace(Object mongoNamespace) {
			namespaceField = resolveField(namespaceField, mongoNamespace.getClass(), "namespace");
			Object collectionNamespace = getFieldValue(false, namespaceField, mongoNamespace);
			if(collectionNamespace != null) {
				return getCollectionName(collectionNamespace);
			}
			return null;
		}

		/**
		 * Reads a field also named "filter", but for distinct objects, through its own slot kept
		 * apart from filterField, which is used for map-reduce objects.
		 */
		public Object getDistinctFilter(Object distinct) {
			groupFilterField = resolveField(groupFilterField, distinct.getClass(), "filter");
			return getFieldValue(false, groupFilterField, distinct);
		}

		/**
		 * The last step of the chain behind getOperationsName: the "namespace" field of the
		 * innermost operations object, turned into a collection name.
		 */
		protected String getCommandNamespace(Object mongoNamespace) {
			bulkNamespaceField = resolveField(bulkNamespaceField, mongoNamespace.getClass(),
					"namespace");
			Object collectionNamespace = getFieldValue(false, bulkNamespaceField, mongoNamespace);
			if(collectionNamespace != null) {
				return getCollectionName(collectionNamespace);
			}
			return null;
		}

		/**
		 * The middle step: reads "operations" from the given object and passes a non-null value to
		 * getCommandNamespace.
		 */
		private String getOperationsNamespace(Object deleteOp) {
			operationsField = resolveField(operationsField, deleteOp.getClass(), "operations");
			Object nameSpace = getFieldValue(false, operationsField, deleteOp);
			if(nameSpace != null) {
				return getCommandNamespace(nameSpace);
			}
			return null;
		}

		/**
		 * The first step of a three-step field walk: object.operations, then its .operations, then
		 * its .namespace, then getCollectionName. A null at any step returns null without any
		 * further lookup.
		 */
		private String getOperationsName(Object mapOperations) {
			commandOperationsField = resolveField(commandOperationsField, mapOperations.getClass(),
					"operations");
			Object operation = getFieldValue(false, commandOperationsField, mapOperations);
			if(operation != null) {
				return getOperationsNamespace(operation);
			}
			return null;
		}

		/**
		 * Returns the collection name of a distinct object. It tries a direct "namespace" field
		 * first and falls back to the operations chain when that field cannot be resolved.
		 */
		public String getDistinctNamespace(Object operation) {
			// The slot starts as the unsetField marker, not null, so null here means an earlier
			// resolve returned null. In that case the direct lookup is skipped and the chain is
			// used at once.
			if(mapReduceNamespaceField == null) {
				return getOperationsName(operation);
			}
			mapReduceNamespaceField = resolveField(mapReduceNamespaceField, operation.getClass(),
					"namespace");
			// Resolution has just failed for this class, so this call also falls back to the
			// chain; the null stays stored, and later calls take the shortcut above.
			if(mapReduceNamespaceField == null) {
				return getOperationsName(operation);
			}
			Object collectionNamespace = getFieldValue(false, mapReduceNamespaceField,
					operation);
			// The field was found but may hold null, and that case returns null instead of trying
			// the chain.
			if(collectionNamespace != null) {
				return getCollectionName(collectionNamespace);
			}
			return null;
		}
		
		/**
		 * The cast expects the "fieldName" field to hold a String; recordDistinct appends a
		 * non-null result to the "distinct" label.
		 */
		public String getFieldName(Object distinct) {
			fieldNameField = resolveField(fieldNameField, distinct.getClass(), "fieldName");
			return (String)getFieldValue(false, fieldNameField, distinct);
		}

		/**
		 * Calls getNamespace() on the operation object and then getCollectionName() on the result.
		 * traceOperationWithFilter uses this, and a null result there means recordEntry records
		 * nothing.
		 */
		public String getOperationNamespace(Object operation) {
			namespaceGetter = resolveDeclaredMethod(namespaceGetter, operation.getClass(),
					"getNamespace");
			Object collectionNamespace = invokeMethod(false, namespaceGetter, operation);
			if(collectionNamespace != null) {
				return getCollectionName(collectionNamespace);
			}
			return null;
		}

		/**
		 * Same two calls as getOperationNamespace, but through a separate slot. appendNamespace
		 * uses it for namespace objects whose class isTraced reports as belonging to the driver.
		 */
		public String getCollectionNamespace(Object command) {
			commandNamespaceGetter = resolveDeclaredMethod(commandNamespaceGetter,
					command.getClass(), "getNamespace");
			Object collectionNamespace = invokeMethod(false, commandNamespaceGetter, command);
			if(collectionNamespace != null) {
				return getCollectionName(collectionNamespace);
			}
			return null;
		}

		/**
		 * The common last step of every namespace accessor: calls getCollectionName() and converts
		 * the result with toString, or returns null if the call gave null.
		 */
		public String getCollectionName(Object namespace) {
			collectionNameGetter = resolveDeclaredMethod(collectionNameGetter,
					namespace.getClass(), "getCollectionName");
			Object name = invokeMethod(false, collectionNameGetter, namespace);
			if(name != null) {
				return name.toString();
			}
			return null;
		}

		/**
		 * Calls getFilter() on the operation object; traceOperationWithFilter formats the result
		 * as the statement's filter.
		 */
		public Object getQueryFilter(Object op) {
			filterGetter = resolveDeclaredMethod(filterGetter, op.getClass(), "getFilter");
			return invokeMethod(false, filterGetter, op);
		}

		/**
		 * Returns the opcode object of a wire message. traceQuery passes it to operationCodeOf,
		 * which reads its numeric value through getValue.
		 */
		public Object getOpCode(Object message) {
			opCodeGetter = resolveDeclaredMethod(opCodeGetter, message.getClass(), "getOpCode");
			return invokeMethod(false, opCodeGetter, message);
		}

		public Object getQuery(Object queryMessage) {
			queryGetter = resolveDeclaredMethod(queryGetter, queryMessage.getClass(), "getQuery");
			return invokeMethod(false, queryGetter, queryMessage);
		}

		/**
		 * Also calls "getQuery", but keeps its own slot because traceMapReduce calls it on
		 * map-reduce command objects rather than on query messages.
		 */
		public Object getMapReduceQuery(Object queryMessage) {
			mapReduceQueryGetter = resolveDeclaredMethod(mapReduceQueryGetter,
					queryMessage.getClass(), "getQuery");
			return invokeMethod(false, mapReduceQueryGetter, queryMessage);
		}

		/**
		 * Reads the "keys" field; traceGroup uses it when the group argument is not a Map.
		 */
		public Object getKeys(Object entry) {
			keysField = resolveField(keysField, entry.getClass(), "keys");
			return getFieldValue(false, keysField, entry);
		}

		/**
		 * Calls getName() and casts the result to String; appendNamespace uses it for namespace
		 * objects whose class isTraced does not accept.
		 */
		public String getName(Object opCodeHolder) {
			nameGetter = resolveDeclaredMethod(nameGetter, opCodeHolder.getClass(), "getName");
			return (String)invokeMethod(false, nameGetter, opCodeHolder);
		}

		/**
		 * A null return passes through the Integer cast unchanged, and operationCodeOf then maps
		 * it to OP_OTHER.
		 */
		public Integer getValue(Object opCode) {
			valueGetter = resolveDeclaredMethod(valueGetter, opCode.getClass(), "getValue");
			return (Integer)invokeMethod(false, valueGetter, opCode);
		}

		/**
		 * Reads the "namespace" field through the distinctNamespaceField slot and returns its
		 * collection name; traceCollectionCommand uses it on the message it receives.
		 */
		public String getBulkNamespace(Object mongoNamespace) {
			distinctNamespaceField = resolveField(distinctNamespaceField, mongoNamespace.getClass(),
					"namespace");
			Object collectionNamespace = getFieldValue(false, distinctNamespaceField,
					mongoNamespace);
			if(collectionNamespace != null) {
				return getCollectionName(collectionNamespace);
			}
			return null;
		}

	}

	/**
	 * These codes are also indexes into the values array set in getMetaData: 0 is "Query", 1
	 * "Retrieve data", 2 "Update", 3 "Insert", 4 "Delete" and 5 "Other", so changing a number here
	 * changes the name shown for it.
	 */
	public static final int OP_QUERY = 0;
	public static final int OP_RETRIEVE = 1;
	public static final int OP_UPDATE = 2;
	public static final int OP_INSERT = 3;
	public static final int OP_DELETE = 4;
	public static final int OP_OTHER = 5;
	
	/**
	 * Mode arguments of traceOperation and traceOperationWithFilter. operationName and
	 * operationCode turn each mode into a label and an OP_* code: find gives "find" with OP_QUERY,
	 * modify gives no label with OP_UPDATE, remove gives no label with OP_DELETE, and count gives
	 * "count" with OP_QUERY.
	 */
	protected static final int MODE_FIND = 0;
	protected static final int MODE_MODIFY = 1;
	protected static final int MODE_REMOVE = 2;
	protected static final int MODE_COUNT = 3;

	/**
	 * Key of the executed-operations column that configureMetrics adds.
	 */
	public static final String EXECUTED_OPS_METRIC = "eo";
	
	/**
	 * Gives each thread its own ThreadContext, created on first access by initialValue; every
	 * context refers back to this interceptor.
	 */
	private ThreadLocal<ThreadContext> contexts = new ThreadLocal<ThreadContext>() {

		protected ThreadContext createContext() {
			return new ThreadContext(MongoInterceptor.this);
		}

		@Override
		protected ThreadContext initialValue() {
			return createContext();
		}
	};
	/**
	 * Set from the configuration each time setConfiguration runs.
	 */
	boolean captureValues;

	/**
	 * The flag is passed straight to BaseInterceptor.
	 */
	public MongoInterceptor(boolean deep) {
		super(deep);
	}

	/**
	 * Called by finishEntry for each entry taken from the thread context, after entry.open and
	 * beforePublish.
	 */
	protected abstract void publish(ThreadContext ctx, TraceEntry entry);

	/**
	 * traceQuery passes the query taken from the wire message, and traceCollectionCommand passes
	 * null as the descriptor. The builder gets a StringBuilder that already holds the "[namespace]
	 * " part, with a label prefix in front when isVerbose is true.
	 */
	protected abstract TraceEntry buildOperation(ThreadContext ctx, Object operationDescriptor,
			StringBuilder opSb, int operationCode);

	/**
	 * Used by traceWrite with the write message and a builder that already holds the "[namespace]
	 * " part.
	 */
	protected abstract TraceEntry buildMessage(Object queryMessage, ThreadContext ctx,
			StringBuilder opSb);

	/**
	 * The third argument receives the namespace, either a String or a driver object, and the last
	 * receives the full statement text that formatStatement built from the same values.
	 */
	protected abstract TraceEntry buildEntry(ThreadContext ctx, MongoAccessor accessor, Object keys,
			String name, Object entry, int operationCode, String operationName);

	/**
	 * Used by traceBulkWrite; the builder already ends with "bulk write operation" when it is
	 * passed in.
	 */
	protected abstract TraceEntry buildBulkEntry(List bulkWriteRequests, ThreadContext ctx,
			StringBuilder opSb);

	/**
	 * Yields the thread's context only while contextImpl reports suspended and null otherwise;
	 * every trace handler returns at once on null, so nothing is recorded outside that state.
	 */
	protected ThreadContext currentContext() {
		if (contextImpl.isSuspended()) {
			return getThreadContext();
		}
		return null;
	}

	/**
	 * End handlers use this directly instead of currentContext, so they always check for a pending
	 * entry whatever the suspended state is by then.
	 */
	public ThreadContext getThreadContext() {
		return contexts.get();
	}

	@Override
	public MetaData getMetaData() {
		// The descriptor is named "MongoDB" and marked visible, required and editable but not
		// sortable.
		ProbeDescriptor meta = (ProbeDescriptor) MetaData.create("MongoDB").setVisible(true).setRequired(true)
				.setEditable(true).setSortable(false);
		// The index of each name matches the OP_* constant of the same meaning, so the two lists
		// must be kept in the same order.
		meta.setValues(new String[] { "Query", "Retrieve data", "Update", "Insert", "Delete",
				"Other" });
		// Column setup is a separate overridable step, so subclasses can change the columns
		// without rebuilding the descriptor.
		configureMetrics(meta);
		return meta;
	}

	/**
	 * Adds two columns: executed operations per second under EXECUTED_OPS_METRIC, and average
	 * execution time in microseconds under "at".
	 */
	protected void configureMetrics(ProbeDescriptor meta) {
		meta.addColumn("Executed Operations", Unit.PER_SECOND, 0, EXECUTED_OPS_METRIC, true);
		meta.addColumn("Average Operation Execution Time", Unit.MICROSECONDS, 0, "at", true);
	}

	/**
	 * Each definition names a driver class, a method, its exact JVM descriptor, the shared state
	 * mask, the indices of the arguments passed on entry, a target handler name and the MONGO_SYNC
	 * filter. Several overloads per operation are listed because the descriptor must match
	 * exactly. The update, remove and count targets use suffixes 1, 2 and 3 and find uses 0, the
	 * same values as MODE_MODIFY, MODE_REMOVE, MODE_COUNT and MODE_FIND.
	 */
	public InterceptionMethod[] getInterceptionMethods() {
		// One mask is shared by every definition in the array below.
		final int stateMask = 24832;
		// Argument index 0 is used for overloads without a session. openConnetionParametr picks
		// index 1 for overloads whose first parameter is a ClientSession, so the argument after
		// the session is passed. findAndModify and the bulk and command overloads pass their own
		// index arrays.
		final int[] connectionParametr = { 0 };
		final int[] openConnetionParametr = { 1 };
		return new InterceptionMethod[] {
				new InterceptionDefinition("com/mongodb/DBPort", "go",
						"(Lcom/mongodb/OutMessage;Lcom/mongodb/DBCollection;ZLcom/mongodb/DBDecoder;)Lcom/mongodb/Response;",
						stateMask).setEnterParameterIndices(new int[] { 0, 1 }).setTargetMethodName("go").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com/mongodb/DBPort", "call",
						"(Lcom/mongodb/OutMessage;Lcom/mongodb/DBCollection;Lcom/mongodb/DBDecoder;)Lcom/mongodb/Response;",
						stateMask).setEnterParameterIndices(new int[] { 0, 1 }).setTargetMethodName("go").setFilter(MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.DB", "command",
						"(Lcom/mongodb/DBObject;ILcom/mongodb/ReadPreference;Lcom/mongodb/DBEncoder;)Lcom/mongodb/CommandResult;",
						stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("command").setFilter(MONGO_SYNC),
				new InterceptionDefinition(
						"com.mongodb.connection.DefaultServerConnection",
						"command",
						"(Ljava/lang/String;Lorg/bson/BsonDocument;ZLorg/bson/FieldNameValidator;Lorg/bson/codecs/Decoder;)Ljava/lang/Object;",
						stateMask).setEnterParameterIndices(new int[] { 1 }).setTargetMethodName("command").setFilter(MONGO_SYNC),
				new InterceptionDefinition(
						"com.mongodb.connection.DefaultServerConnection",
						"command",
						"(Ljava/lang/String;Lorg/bson/BsonDocument;Lorg/bson/FieldNameValidator;Lcom/mongodb/ReadPreference;Lorg/bson/codecs/Decoder;Lcom/mongodb/session/SessionContext;ZLcom/mongodb/connection/SplittablePayload;Lorg/bson/FieldNameValidator;)Ljava/lang/Object;",
						stateMask).setEnterParameterIndices(new int[] { 1 }).setTargetMethodName("command").setFilter(MONGO_SYNC),
				new InterceptionDefinition(
						"com.mongodb.internal.connection.DefaultServerConnection",
						"command",
						"(Ljava/lang/String;Lorg/bson/BsonDocument;Lorg/bson/FieldNameValidator;Lcom/mongodb/ReadPreference;Lorg/bson/codecs/Decoder;Lcom/mongodb/session/SessionContext;ZLcom/mongodb/connection/SplittablePayload;Lorg/bson/FieldNameValidator;)Ljava/lang/Object;",
						stateMask).setEnterParameterIndices(new int[] { 1 }).setTargetMethodName("command").setFilter(MONGO_SYNC),
				new InterceptionDefinition(
						"com.mongodb.internal.connection.DefaultServerConnection",
						"command",
						"(Ljava/lang/String;Lorg/bson/BsonDocument;Lorg/bson/FieldNameValidator;Lcom/mongodb/ReadPreference;Lorg/bson/codecs/Decoder;Lcom/mongodb/internal/session/SessionContext;ZLcom/mongodb/internal/connection/SplittablePayload;Lorg/bson/FieldNameValidator;)Ljava/lang/Object;",
						stateMask).setEnterParameterIndices(new int[] { 1 }).setTargetMethodName("command").setFilter(MONGO_SYNC),
				
				new InterceptionDefinition("com.mongodb.operation.QueryBatchCursor", "getMore",
						"()V", stateMask).setTargetMethodName("retrieve").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.internal.operation.QueryBatchCursor", "getMore",
						"()V", stateMask).setTargetMethodName("retrieve").setFilter(MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.DBApiLayer$MyCollection", "__find",
						"(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;IIIILcom/mongodb/ReadPreference;Lcom/mongodb/DBDecoder;Lcom/mongodb/DBEncoder;)Ljava/util/Iterator;",
						stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("queryOp_0").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.DBCollectionImpl", "find",
						"(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;IIIILcom/mongodb/ReadPreference;Lcom/mongodb/DBDecoder;Lcom/mongodb/DBEncoder;)Lcom/mongodb/QueryResultIterator;",
						stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("queryOp_0").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.operation.FindOperation", "execute",
						"(Lcom/mongodb/binding/ReadBinding;)Lcom/mongodb/operation/BatchCursor;",
						stateMask).setTargetMethodName("find_0").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.internal.operation.FindOperation", "execute",
						"(Lcom/mongodb/internal/binding/ReadBinding;)Lcom/mongodb/internal/operation/BatchCursor;",
						stateMask).setTargetMethodName("find_0").setFilter(MONGO_SYNC),
				

				new InterceptionDefinition("com.mongodb.DBApiLayer$MyCollection", "update",
						"(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
						stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("queryOp_1").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.DBCollectionImpl", "update",
						"(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
						stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("queryOp_1").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.DBCollection", "update",
						"(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
						stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("queryOp_1").setFilter(MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "updateOne",
						"(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;", stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("queryOp_1").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "updateMany",
						"(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;", stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("queryOp_1").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "updateOne",
						"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;", stateMask).setEnterParameterIndices(openConnetionParametr).setTargetMethodName("queryOp_1").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "updateMany",
						"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;", stateMask).setEnterParameterIndices(openConnetionParametr).setTargetMethodName("queryOp_1").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeUpdate",
						"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;Z)Lcom/mongodb/client/result/UpdateResult;", stateMask).setEnterParameterIndices(openConnetionParametr).setTargetMethodName("queryOp_1").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeUpdate",
						"(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;Z)Lcom/mongodb/client/result/UpdateResult;", stateMask).setEnterParameterIndices(openConnetionParametr).setTargetMethodName("queryOp_1").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeUpdate",
						"(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/UpdateOptions;Z)Lcom/mongodb/client/result/UpdateResult;", stateMask).setEnterParameterIndices(openConnetionParametr).setTargetMethodName("queryOp_1").setFilter(MONGO_SYNC),
				
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "replaceOne",
						"(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;", stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("queryOp_1").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "replaceOne",
						"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;", stateMask).setEnterParameterIndices(openConnetionParametr).setTargetMethodName("queryOp_1").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeReplaceOne",
						"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/ReplaceOptions;)Lcom/mongodb/client/result/UpdateResult;", stateMask).setEnterParameterIndices(openConnetionParametr).setTargetMethodName("queryOp_1").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeReplaceOne",
						"(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/ReplaceOptions;)Lcom/mongodb/client/result/UpdateResult;", stateMask).setEnterParameterIndices(openConnetionParametr).setTargetMethodName("queryOp_1").setFilter(MONGO_SYNC),
				
				new InterceptionDefinition("com.mongodb.DBApiLayer$MyCollection", "remove",
						"(Lcom/mongodb/DBObject;Lcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
						stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("queryOp_2").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.DBCollectionImpl", "remove",
						"(Lcom/mongodb/DBObject;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
						stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("queryOp_2").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.DBCollection", "remove",
						"(Lcom/mongodb/DBObject;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
						stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("queryOp_2").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.DBCollection", "remove",
						"(Lcom/mongodb/DBObject;Lcom/mongodb/WriteConcern;)Lcom/mongodb/WriteResult;",
						stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("queryOp_2").setFilter(MONGO_SYNC),
				
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "deleteOne",
						"(Lorg/bson/conversions/Bson;)Lcom/mongodb/client/result/DeleteResult;", stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("queryOp_2").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "deleteMany",
						"(Lorg/bson/conversions/Bson;)Lcom/mongodb/client/result/DeleteResult;", stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("queryOp_2").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "deleteOne",
						"(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;)Lcom/mongodb/client/result/DeleteResult;", stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("queryOp_2").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "deleteMany",
						"(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;)Lcom/mongodb/client/result/DeleteResult;", stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("queryOp_2").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "deleteOne",
						"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;)Lcom/mongodb/client/result/DeleteResult;", stateMask).setEnterParameterIndices(openConnetionParametr).setTargetMethodName("queryOp_2").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "deleteMany",
						"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;)Lcom/mongodb/client/result/DeleteResult;", stateMask).setEnterParameterIndices(openConnetionParametr).setTargetMethodName("queryOp_2").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeDelete",
						"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Z)Lcom/mongodb/client/result/DeleteResult;", stateMask).setEnterParameterIndices(openConnetionParametr).setTargetMethodName("queryOp_2").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeDelete",
						"(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Z)Lcom/mongodb/client/result/DeleteResult;", stateMask).setEnterParameterIndices(openConnetionParametr).setTargetMethodName("queryOp_2").setFilter(MONGO_SYNC),
				
				new InterceptionDefinition("com.mongodb.DBCollection", "getCount",
						"(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;JJLcom/mongodb/ReadPreference;)J",
						stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("queryOp_3").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.DBCollection", "getCount",
						"(Lcom/mongodb/DBObject;Lcom/mongodb/client/model/DBCollectionCountOptions;)J",
						stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("queryOp_3").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "count",
						"(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;)J",
						stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("queryOp_3").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "count",
						"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;)J",
						stateMask).setEnterParameterIndices(openConnetionParametr).setTargetMethodName("queryOp_3").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeCount",
						"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;)J",
						stateMask).setEnterParameterIndices(openConnetionParametr).setTargetMethodName("queryOp_3").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeCount",
						"(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;Lcom/mongodb/internal/client/model/CountStrategy;)J",
						stateMask).setEnterParameterIndices(openConnetionParametr).setTargetMethodName("queryOp_3").setFilter(MONGO_SYNC),
				
				new InterceptionDefinition(
						"com.mongodb.DBCollection",
						"findAndModify",
						"(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZLcom/mongodb/DBObject;ZZ)Lcom/mongodb/DBObject;",
						stateMask).setEnterParameterIndices(new int[] { 0, 3 }).setTargetMethodName("findAndModify").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl",
						"findOneAndUpdate",
						"(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;)Ljava/lang/Object;",
						stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("findOneAndUpdate").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl",
						"findOneAndReplace",
						"(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;)Ljava/lang/Object;",
						stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("findOneAndReplace").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl",
						"findOneAndDelete",
						"(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;)Ljava/lang/Object;",
						stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("findOneAndDelete").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl",
						"findOneAndUpdate",
						"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;)Ljava/lang/Object;", stateMask)
						.setEnterParameterIndices(openConnetionParametr).setTargetMethodName("findOneAndUpdate").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl",
						"findOneAndReplace",
						"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;)Ljava/lang/Object;",
						stateMask).setEnterParameterIndices(openConnetionParametr).setTargetMethodName("findOneAndReplace").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl",
						"findOneAndDelete",
						"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;)Ljava/lang/Object;",
						stateMask).setEnterParameterIndices(openConnetionParametr).setTargetMethodName("findOneAndDelete").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl",
						"executeFindOneAndUpdate",
						"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;)Ljava/lang/Object;", stateMask)
						.setEnterParameterIndices(openConnetionParametr).setTargetMethodName("findOneAndUpdate").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl",
						"executeFindOneAndReplace",
						"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;)Ljava/lang/Object;",
						stateMask).setEnterParameterIndices(openConnetionParametr).setTargetMethodName("findOneAndReplace").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl",
						"executeFindOneAndDelete",
						"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;)Ljava/lang/Object;",
						stateMask).setEnterParameterIndices(openConnetionParametr).setTargetMethodName("findOneAndDelete").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl",
						"executeFindOneAndUpdate",
						"(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;)Ljava/lang/Object;", stateMask)
						.setEnterParameterIndices(openConnetionParametr).setTargetMethodName("findOneAndUpdate").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl",
						"executeFindOneAndReplace",
						"(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;)Ljava/lang/Object;",
						stateMask).setEnterParameterIndices(openConnetionParametr).setTargetMethodName("findOneAndReplace").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl",
						"executeFindOneAndDelete",
						"(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;)Ljava/lang/Object;",
						stateMask).setEnterParameterIndices(openConnetionParametr).setTargetMethodName("findOneAndDelete").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl",
						"executeFindOneAndUpdate",
						"(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/FindOneAndUpdateOptions;)Ljava/lang/Object;", stateMask)
						.setEnterParameterIndices(openConnetionParametr).setTargetMethodName("findOneAndUpdate").setFilter(MONGO_SYNC),
				

				new InterceptionDefinition(
						"com.mongodb.DBCollection",
						"mapReduce",
						"(Lcom/mongodb/MapReduceCommand;)Lcom/mongodb/MapReduceOutput;",
						stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("mapReduce").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.DBCollection", "mapReduce",
						"(Lcom/mongodb/DBObject;)Lcom/mongodb/MapReduceOutput;", stateMask)
						.setEnterParameterIndices(connectionParametr).setTargetMethodName("mapReduce").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MapReduceIterableImpl",
						"iterator", "()Lcom/mongodb/client/MongoCursor;",
						stateMask).setTargetMethodName("mapReduceIterator").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MapReduceIterableImpl",
						"forEach", "(Lcom/mongodb/Block;)V", stateMask).setTargetMethodName(
						"mapReduceIterator").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.DistinctIterableImpl",
						"iterator", "()Lcom/mongodb/client/MongoCursor;", stateMask)
						.setTargetMethodName("distinctIterator").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.DistinctIterableImpl",
						"forEach", "(Lcom/mongodb/Block;)V", stateMask).setTargetMethodName("distinctIterator")
						.setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoIterableImpl",
						"iterator", "()Lcom/mongodb/client/MongoCursor;", stateMask).setTargetMethodName(
						"mongoIterableImpl").setFilter(MONGO_SYNC),
				new InterceptionDefinition(
						"com.mongodb.client.internal.MongoIterableImpl",
						"iterator", "()Lcom/mongodb/client/MongoCursor;", stateMask).setTargetMethodName(
						"mongoIterableImpl").setFilter(MONGO_SYNC),

				new InterceptionDefinition(
						"com.mongodb.DBCollection",
						"group",
						"(Lcom/mongodb/GroupCommand;Lcom/mongodb/ReadPreference;)Lcom/mongodb/DBObject;",
						stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("group").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.DBCollection", "group",
						"(Lcom/mongodb/DBObject;)Lcom/mongodb/DBObject;", stateMask).setEnterParameterIndices(connectionParametr)
						.setTargetMethodName("group").setFilter(MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.DBApiLayer$MyCollection", "insert",
						"(Ljava/util/List;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
						stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("insert").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.DBCollectionImpl", "insert",
						"(Ljava/util/List;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
						stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("insert").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.DBCollection", "insert",
						"(Ljava/util/List;Lcom/mongodb/InsertOptions;)Lcom/mongodb/WriteResult;",
						stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("insert").setFilter(MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.MongoCollectionImpl",
						"insertMany", "(Ljava/util/List;)V", stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName(
						"insert").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl",
						"insertOne", "(Ljava/lang/Object;)V", stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName(
						"insert").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl",
						"insertMany",
						"(Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;)V",
						stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("insert").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl",
						"insertOne",
						"(Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;)V",
						stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("insert").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl",
						"insertMany",
						"(Lcom/mongodb/session/ClientSession;Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;)V",
						stateMask).setEnterParameterIndices(openConnetionParametr).setTargetMethodName("insert").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.MongoCollectionImpl",
						"insertOne",
						"(Lcom/mongodb/session/ClientSession;Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;)V",
						stateMask).setEnterParameterIndices(openConnetionParametr).setTargetMethodName("insert").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl",
						"executeInsertMany",
						"(Lcom/mongodb/session/ClientSession;Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;)V",
						stateMask).setEnterParameterIndices(openConnetionParametr).setTargetMethodName("insert").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl",
						"executeInsertOne",
						"(Lcom/mongodb/session/ClientSession;Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;)V",
						stateMask).setEnterParameterIndices(openConnetionParametr).setTargetMethodName("insert").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl",
						"executeInsertMany",
						"(Lcom/mongodb/client/ClientSession;Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;)V",
						stateMask).setEnterParameterIndices(openConnetionParametr).setTargetMethodName("insert").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl",
						"executeInsertOne",
						"(Lcom/mongodb/client/ClientSession;Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;)V",
						stateMask).setEnterParameterIndices(openConnetionParametr).setTargetMethodName("insert").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl",
						"executeInsertMany",
						"(Lcom/mongodb/client/ClientSession;Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;)Lcom/mongodb/client/result/InsertManyResult;",
						stateMask).setEnterParameterIndices(openConnetionParametr).setTargetMethodName("insert").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl",
						"executeInsertOne",
						"(Lcom/mongodb/client/ClientSession;Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;)Lcom/mongodb/client/result/InsertOneResult;",
						stateMask).setEnterParameterIndices(openConnetionParametr).setTargetMethodName("insert").setFilter(MONGO_SYNC),
				
				new InterceptionDefinition("com.mongodb.DBCollection", "aggregate",
						"(Ljava/util/List;Lcom/mongodb/ReadPreference;)Lcom/mongodb/AggregationOutput;",
						stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("aggregate").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.DBCollectionImpl", "aggregate",
						"(Ljava/util/List;Lcom/mongodb/AggregationOptions;Lcom/mongodb/ReadPreference;)Lcom/mongodb/Cursor;",
						stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("aggregate").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.DBCollection", "aggregate",
						"(Ljava/util/List;Lcom/mongodb/AggregationOptions;Lcom/mongodb/ReadPreference;)Lcom/mongodb/Cursor;",
						stateMask).setEnterParameterIndices(connectionParametr).setTargetMethodName("aggregate").setFilter(MONGO_SYNC),

				new InterceptionDefinition("com.mongodb.DBCollectionImpl",
						"executeBulkWriteOperation",
						"(ZLjava/util/List;Lcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/BulkWriteResult;", stateMask)
						.setEnterParameterIndices(new int[] { 1 }).setTargetMethodName("bulk").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.DBCollection",
						"executeBulkWriteOperation",
						"(ZLjava/util/List;Lcom/mongodb/WriteConcern;)Lcom/mongodb/BulkWriteResult;", stateMask)
						.setEnterParameterIndices(new int[] { 1 }).setTargetMethodName("bulk").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.DBCollection",
						"executeBulkWriteOperation",
						"(ZLjava/lang/Boolean;Ljava/util/List;Lcom/mongodb/WriteConcern;)Lcom/mongodb/BulkWriteResult;", stateMask)
						.setEnterParameterIndices(new int[] { 2 }).setTargetMethodName("bulk").setFilter(MONGO_SYNC),
				new InterceptionDefinition(
						"com.mongodb.MongoCollectionImpl", "bulkWrite",
						"(Ljava/util/List;Lcom/mongodb/client/model/BulkWriteOptions;)Lcom/mongodb/bulk/BulkWriteResult;", stateMask)
						.setEnterParameterIndices(connectionParametr).setTargetMethodName("bulk").setFilter(MONGO_SYNC),
				new InterceptionDefinition(
						"com.mongodb.MongoCollectionImpl", "bulkWrite",
						"(Lcom/mongodb/session/ClientSession;Ljava/util/List;Lcom/mongodb/client/model/BulkWriteOptions;)Lcom/mongodb/bulk/BulkWriteResult;", stateMask)
						.setEnterParameterIndices(openConnetionParametr).setTargetMethodName("bulk").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl",
						"executeBulkWrite",
						"(Lcom/mongodb/session/ClientSession;Ljava/util/List;Lcom/mongodb/client/model/BulkWriteOptions;)Lcom/mongodb/bulk/BulkWriteResult;", stateMask)
						.setEnterParameterIndices(openConnetionParametr).setTargetMethodName("bulk").setFilter(MONGO_SYNC),
				new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl",
						"executeBulkWrite",
						"(Lcom/mongodb/client/ClientSession;Ljava/util/List;Lcom/mongodb/client/model/BulkWriteOptions;)Lcom/mongodb/bulk/BulkWriteResult;", stateMask)
						.setEnterParameterIndices(openConnetionParametr).setTargetMethodName("bulk").setFilter(MONGO_SYNC),

		};
	}

	// query

	public void traceQuery(Class currentClass, ReflectionHolderBase obj, Object params, Object deepParam,
			Object collection) {
		// Records a wire-level message. The opcode and query come from deepParam, the collection
		// from collection, and params must only be non-null. The opcode picks the OP_* code and
		// the subclass builds the entry with buildOperation.
		ThreadContext ctx = currentContext();
		// A missing context or message, or a context that refuses to start, ends the call before
		// any reflective lookup is made.
		if (ctx == null || params == null || !ctx.canStart())
			return;
		MongoAccessor accessor = obj.getReflectionHolder();
		Object message = accessor.getOpCode(deepParam);
		Object queryMessage = accessor.getQuery(deepParam);
		// For example, an opcode whose value is 2004 gives OP_QUERY, and a missing opcode object
		// gives OP_OTHER.
		int operationCode = operationCodeOf(accessor, message);
		// isVerbose is false by default, so the builder starts empty; a subclass that returns true
		// gets the descriptor's prefix for this operation code first.
		StringBuilder opSb = isVerbose() ? new StringBuilder(metaData.getMeta().labelPrefix(
				operationCode)) : new StringBuilder();
		// Appends "[collection] ", or "[<unknown>] " when no name can be read, before the builder
		// reaches the subclass.
		appendNamespace(accessor, collection, opSb);
		TraceEntry operation = buildOperation(ctx, queryMessage, opSb, operationCode);
		ErrorReporter.finishMetric(contextImpl, operation);
	}

	public void endQuery(Class klass, ReflectionHolderBase obj) {
		// Finishes whatever entry the thread context holds, even when traceQuery returned early,
		// in which case there may be nothing to publish.
		finishEntry(getThreadContext());
	}

	// command

	public void traceCommand(Class currentClass, ReflectionHolderBase obj, Object name, Object command) {
		// Commands are recorded under the fixed namespace "$cmd" with no operation name. Because
		// the name is null, formatStatement shows 0, 1 and -1 values of a Map command as they are;
		// for example {count: "users", limit: 1} becomes "[$cmd] {count: ?, limit: 1}".
		ThreadContext ctx = currentContext();
		if (ctx == null)
			return;
		MongoAccessor accessor = obj.getReflectionHolder();
		final String op = "$cmd";
		// No canStart check is needed here, because recordEntry makes it and returns without
		// building an entry when it fails.
		recordEntry(ctx, accessor, op, null, command, OP_QUERY);
	}

	public void endCommand(Class klass, ReflectionHolderBase obj) {
		finishEntry(getThreadContext());
	}

	/**
	 * Default false. When true, the statement builders in traceQuery, traceWrite, traceBulkWrite,
	 * traceCollectionCommand and formatStatement start with the descriptor's prefix for the
	 * operation code.
	 */
	protected boolean isVerbose() {
		return false;
	}

	// write

	public void traceWrite(Class currentClass, ReflectionHolderBase obj, Object messageName,
			Object message) {
		// Any write message that reaches this handler is labelled with OP_INSERT when isVerbose
		// prefixes are on; a null messageName ends the call before anything is built.
		ThreadContext ctx = currentContext();
		if (ctx == null || messageName == null || !ctx.canStart())
			return;
		StringBuilder opSb = isVerbose() ? new StringBuilder(metaData.getMeta().labelPrefix(OP_INSERT))
				: new StringBuilder();
		appendNamespace(obj.getReflectionHolder(), messageName, opSb);
		TraceEntry operation = buildMessage(message, ctx, opSb);
		ErrorReporter.finishMetric(contextImpl, operation);
	}

	public void endWrite(Class klass, ReflectionHolderBase obj) {
		finishEntry(getThreadContext());
	}

	// find, count, modify & remove

	public void traceOperation(int mode, Class klass, ReflectionHolderBase obj, Object messageName,
			Object message) {
		// The mode decides both the label and the code. For example, MODE_COUNT gives the label
		// "count" with OP_QUERY, and MODE_REMOVE gives no label with OP_DELETE.
		ThreadContext ctx = currentContext();
		if (ctx == null)
			return;
		MongoAccessor accessor = obj.getReflectionHolder();
		recordEntry(ctx, accessor, messageName, operationName(mode), message, operationCode(mode));
	}

	public void endOperation(int op, Class klass, ReflectionHolderBase obj) {
		finishEntry(getThreadContext());
	}

	// operation object with namespace and filter

	public void traceOperationWithFilter(int mode, Class klass, ReflectionHolderBase obj,
			Object messageName) {
		// Unlike traceOperation, this receives one operation object and reads both the namespace,
		// by getNamespace().getCollectionName(), and the filter, by getFilter(), from it; a null
		// namespace makes recordEntry skip the call.
		ThreadContext ctx = currentContext();
		if (ctx == null)
			return;
		MongoAccessor accessor = obj.getReflectionHolder();
		String namespace = accessor.getOperationNamespace(messageName);
		Object queryMessage = accessor.getQueryFilter(messageName);
		recordEntry(ctx, accessor, namespace, operationName(mode), queryMessage, operationCode(mode));
	}

	public void endOperationWithFilter(int mode, Class klass, ReflectionHolderBase mongoTarget) {
		finishEntry(getThreadContext());
	}

	// find and modify

	public void traceFindAndModify(Class klass, ReflectionHolderBase obj, Object messageName,
			Object message, boolean mode) {
		// The boolean picks the code: true records OP_DELETE and false OP_UPDATE, both under the
		// label "findAndModify".
		ThreadContext ctx = currentContext();
		if (ctx == null)
			return;
		MongoAccessor accessor = obj.getReflectionHolder();
		recordEntry(ctx, accessor, messageName, "findAndModify", message, mode ? OP_DELETE
				: OP_UPDATE);
	}

	public void endFindAndModify(Class klass, ReflectionHolderBase obj) {
		finishEntry(getThreadContext());
	}

	public void traceFindOneAndUpdate(Class klass, ReflectionHolderBase obj, Object collectionName,
			Object deepArg) {
		// Recorded as OP_UPDATE under its own label; the argument passed as deepArg is formatted
		// as the statement's value.
		ThreadContext ctx = currentContext();
		if (ctx == null)
			return;
		MongoAccessor accessor = obj.getReflectionHolder();
		recordEntry(ctx, accessor, collectionName, "findOneAndUpdate", deepArg, OP_UPDATE);
	}

	public void endFindOneAndUpdate(Class klass, ReflectionHolderBase obj) {
		finishEntry(getThreadContext());
	}

	public void traceFindOneAndReplace(Class klass, ReflectionHolderBase obj, Object collectionName,
			Object deepArg) {
		// A replace is counted as OP_UPDATE, the same as findOneAndUpdate, and only the label
		// tells the two apart.
		ThreadContext ctx = currentContext();
		if (ctx == null)
			return;
		MongoAccessor accessor = obj.getReflectionHolder();
		recordEntry(ctx, accessor, collectionName, "findOneAndReplace", deepArg, OP_UPDATE);
	}

	public void endFindOneAndReplace(Class klass, ReflectionHolderBase obj) {
		finishEntry(getThreadContext());
	}

	public void traceFindOneAndDelete(Class klass, ReflectionHolderBase obj, Object collectionName,
			Object deepArg) {
		// Recorded as OP_DELETE, the only one of the three find-one handlers that does not use
		// OP_UPDATE.
		ThreadContext ctx = currentContext();
		if (ctx == null)
			return;
		MongoAccessor accessor = obj.getReflectionHolder();
		recordEntry(ctx, accessor, collectionName, "findOneAndDelete", deepArg, OP_DELETE);
	}

	public void endFindOneAndDelete(Class klass, ReflectionHolderBase obj) {
		finishEntry(getThreadContext());
	}

	// map reduce operation

	public void traceMapReduce(Class klass, ReflectionHolderBase obj, Object collectionName,
			Object deepArg) {
		// Only the query part of a map-reduce is shown: a Map argument gives its "query" entry,
		// and any other object gives the result of its getQuery() method. A Map without that key
		// gives null, which formatStatement writes as "{}".
		ThreadContext ctx = currentContext();
		if (ctx == null)
			return;
		MongoAccessor accessor = obj.getReflectionHolder();
		if(deepArg instanceof Map) {
			deepArg = ((Map)deepArg).get("query");
		} else {
			deepArg = accessor.getMapReduceQuery(deepArg);
		}
		recordEntry(ctx, accessor, collectionName, "mapReduce", deepArg, OP_QUERY);
	}

	public void endMapReduce(Class klass, ReflectionHolderBase obj) {
		finishEntry(getThreadContext());
	}

	/**
	 * Shares recordMapReduce with traceIterator, so both the cursor hook and the iterator hook
	 * build the same statement.
	 */
	public void traceMapReduceCursor(Class klass, ReflectionHolderBase obj, Object cursor) {
		ThreadContext ctx = currentContext();
		if (ctx == null)
			return;
		recordMapReduce(ctx, obj, cursor);
	}

	public void endMapReduceCursor(Class klass, ReflectionHolderBase obj) {
		finishEntry(getThreadContext());
	}

	/**
	 * Builds nothing when the cursor is null, when the context refuses to start, or when no
	 * namespace can be read; in each case the end call finds no new entry.
	 */
	private void recordMapReduce(ThreadContext ctx, ReflectionHolderBase obj, Object mapReduceCursor) {
		if (mapReduceCursor == null || !ctx.canStart())
			return;
		MongoAccessor accessor = obj.getReflectionHolder();
		String namespace = accessor.getNamespace(mapReduceCursor);
		if(namespace == null) {
			return;
		}
		Object queryMessage = accessor.getFilter(mapReduceCursor);
		String label = "mapReduce";
		int op = OP_QUERY;
		// The label is used for both the operation name and the statement. For example, namespace
		// "orders" and filter {status: "A"} give "[orders] mapReduce {status: ?}".
		TraceEntry entry = buildEntry(ctx, accessor, namespace, label, queryMessage, op, formatStatement(accessor, namespace, label, queryMessage, op, false));
		ErrorReporter.finishMetric(contextImpl, entry);
	}

	// distinct operation

	public void traceDistinctCursor(Class klass, ReflectionHolderBase obj, Object cursor) {
		// Shares recordDistinct with traceIterator.
		ThreadContext ctx = currentContext();
		if (ctx == null)
			return;
		recordDistinct(ctx, obj, cursor);
	}

	public void endDistinctCursor(Class klass, ReflectionHolderBase obj) {
		finishEntry(getThreadContext());
	}


	/**
	 * Needs a non-null cursor, a context that can start, and a namespace found either directly or
	 * through the operations chain in getDistinctNamespace; otherwise nothing is built.
	 */
	private void recordDistinct(ThreadContext ctx, ReflectionHolderBase obj, Object distinctCursor) {
		if (distinctCursor == null || !ctx.canStart())
			return;
		MongoAccessor accessor = obj.getReflectionHolder();
		String namespace = accessor.getDistinctNamespace(distinctCursor);
		if(namespace == null) {
			return;
		}
		Object queryMessage = accessor.getDistinctFilter(distinctCursor);
		String label = "distinct";
		// The field name is added to the label when present. For example, namespace "users", field
		// "city" and filter {age: 30} give "[users] distinct city {age: ?}".
		String field = accessor.getFieldName(distinctCursor);
		if(field != null) {
			label += " " + field;
		}
		int op = OP_QUERY;
		TraceEntry entry = buildEntry(ctx, accessor, namespace, label, queryMessage, op, formatStatement(accessor, namespace, label, queryMessage, op, false));
		ErrorReporter.finishMetric(contextImpl, entry);
	}

	// iterator

	public void traceIterator(Class klass, ReflectionHolderBase obj, Object iterator) {
		// Chooses by the suffix of the iterator's class name. Map-reduce and distinct iterables
		// are recorded, and every other class only sets the flag, which tells endIterator not to
		// finish an entry for this call.
		ThreadContext ctx = currentContext();
		if (ctx == null || iterator == null)
			return;
		String klassName = iterator.getClass().getName();
		if (klassName.endsWith("MapReduceIterableImpl"))
			recordMapReduce(ctx, obj, iterator);
		else if (klassName.endsWith("DistinctIterableImpl"))
			recordDistinct(ctx, obj, iterator);
		else
			ctx.unmatchedCursor = true;
	}

	/**
	 * Reads and clears the flag before anything else, so the flag never carries over to the next
	 * iterator call on this thread, even when finishEntry is skipped.
	 */
	public void endIterator(Class klass, ReflectionHolderBase obj) {
		ThreadContext ctx = getThreadContext();
		boolean unmatched = ctx.unmatchedCursor;
		ctx.unmatchedCursor = false;
		if (!unmatched)
			finishEntry(ctx);
	}

	// group

	public void traceGroup(Class klass, ReflectionHolderBase obj, Object collectionName,
			Object groupCommand) {
		// Only the grouping keys are shown: a Map argument gives its "key" entry, and any other
		// object gives its "keys" field.
		ThreadContext ctx = currentContext();
		if (ctx == null)
			return;
		MongoAccessor accessor = obj.getReflectionHolder();
		if(groupCommand instanceof Map) {
			groupCommand = ((Map)groupCommand).get("key");
		} else {
			groupCommand = accessor.getKeys(groupCommand);
			
		}
		recordEntry(ctx, accessor, collectionName, "group", groupCommand, OP_QUERY);
	}

	public void endGroup(Class klass, ReflectionHolderBase obj) {
		finishEntry(getThreadContext());
	}

	// aggregate

	public void traceAggregate(Class klass, ReflectionHolderBase obj, Object collectionName,
			Object aggregateCommand) {
		// Like the other trace methods this uses currentContext(), so it depends on the
		// suspended state.
		ThreadContext ctx = currentContext();
		if (ctx == null)
			return;
		MongoAccessor accessor = obj.getReflectionHolder();
		// A pipeline given as a List is written by formatStatement's list branch. For example, two
		// stages give "[orders] aggregate [{$match: {status: ?}}, {$limit: ?}]"; every value is
		// masked because the label is not null.
		recordEntry(ctx, accessor, collectionName, "aggregate", aggregateCommand, OP_QUERY);
	}

	public void endAggregate(Class klass, ReflectionHolderBase obj) {
		finishEntry(getThreadContext());
	}

	/// bulk operation - db object

	public void traceBulkWrite(Class klass, ReflectionHolderBase obj, Object collectionName,
			List requests) {
		// Needs a context, a collection name and a context that can start. The requests list goes
		// unformatted to buildBulkEntry, and the statement carries only the namespace and a fixed
		// text.
		ThreadContext ctx = currentContext();
		if (ctx == null || collectionName == null || !ctx.canStart())
			return;
		// The literal 3 is the value of OP_INSERT, so bulk writes take the insert prefix when
		// prefixes are on.
		StringBuilder opSb = isVerbose() ? new StringBuilder(metaData.getMeta().labelPrefix(3))
				: new StringBuilder();
		MongoAccessor accessor = obj.getReflectionHolder();
		appendNamespace(accessor, collectionName, opSb);
		// For example, a collection named "orders" gives "[orders] bulk write operation" before
		// the subclass adds anything.
		opSb.append("bulk write operation");
		TraceEntry operation = buildBulkEntry(requests, ctx, opSb);
		ErrorReporter.finishMetric(contextImpl, operation);
	}

	public void endBulkWrite(Class klass, ReflectionHolderBase obj) {
		finishEntry(getThreadContext());
	}


	/**
	 * Reads the collection through the message's "namespace" field and records it as OP_RETRIEVE,
	 * passing null as the descriptor to buildOperation.
	 */
	public void traceCollectionCommand(Class klass, ReflectionHolderBase obj, Object message) {
		ThreadContext ctx = currentContext();
		if (ctx == null || message == null || !ctx.canStart())
			return;
		MongoAccessor accessor = obj.getReflectionHolder();
		// This may be null; appendNamespace then writes "[<unknown>] " and the entry is still
		// built.
		String collectionName = accessor.getBulkNamespace(message);
		StringBuilder opSb = isVerbose() ? new StringBuilder(metaData.getMeta().labelPrefix(OP_RETRIEVE))
				: new StringBuilder();
		appendNamespace(accessor, collectionName, opSb);
		TraceEntry entry = buildOperation(ctx, null, opSb, OP_RETRIEVE);
		ErrorReporter.finishMetric(contextImpl, entry);
	}

	public void endCollectionCommand(Class klass, ReflectionHolderBase obj) {
		finishEntry(getThreadContext());
	}


	// end

	private void finishEntry(ThreadContext ctx) {
		// This is the single publishing path for every end handler. The entry is removed from the
		// context first, and then opened, passed to beforePublish and published in that order.
		TraceEntry entry = ctx.takeEntry(this);
		if (entry != null) {
			// open is called before either hook sees the entry, so beforePublish and publish
			// always receive an opened entry.
			entry.open(contextImpl);
			beforePublish(ctx, entry);
			publish(ctx, entry);
		}
	}

	/**
	 * Empty by default; subclasses can change or add to the entry here before publish.
	 */
	protected void beforePublish(ThreadContext ctx, TraceEntry metric) {
	}

	/**
	 * MODE_MODIFY and MODE_REMOVE give null, so their statements have no operation word, and
	 * appendMap then shows values 0, 1 and -1 as they are instead of "?".
	 */
	protected String operationName(int mode) {
		switch (mode) {
		case MODE_FIND:
			return "find";
		case MODE_COUNT:
			return "count";
		}
		return null;
	}

	/**
	 * Any mode other than MODE_MODIFY or MODE_REMOVE, including unknown values, gives OP_QUERY.
	 */
	protected int operationCode(int mode) {
		switch (mode) {
		case MODE_MODIFY:
			return OP_UPDATE;
		case MODE_REMOVE:
			return OP_DELETE;
		}
		return OP_QUERY;
	}

	/**
	 * The shared path for handlers that take a namespace and a value. A null namespace or a
	 * context that refuses to start ends the call before formatting, so no reflective read
	 * happens.
	 */
	private void recordEntry(ThreadContext ctx, MongoAccessor accessor, Object namespaceDescriptor, String operationName, Object q, int operationCode) {
		if (namespaceDescriptor == null || !ctx.canStart())
			return;
		// Statements are always formatted with nosql false here, so Map values are masked by
		// appendMap.
		TraceEntry entry = buildEntry(ctx, accessor, namespaceDescriptor, operationName, q, operationCode, formatStatement(accessor, namespaceDescriptor, operationName, q, operationCode, false));
		ErrorReporter.finishMetric(contextImpl, entry);
	}

	protected String formatStatement(MongoAccessor accessor, Object namespaceDescriptor,
			String operationName, Object q, int operationCode, boolean nosql) {
		// The statement has the form "[namespace] name value", with the optional descriptor prefix
		// in front when isVerbose is true.
		StringBuilder opSb = isVerbose() ? new StringBuilder(metaData.getMeta().labelPrefix(operationCode))
				: new StringBuilder();
		// appendNamespace never returns null, because it substitutes "<unknown>", so the string
		// tests below cannot throw.
		String namespace = appendNamespace(accessor, namespaceDescriptor, opSb);
		// For "$cmd" and namespaces starting with "system.", the operation word is dropped; this
		// also lets appendMap show 0, 1 and -1 for them.
		if(namespace.equals("$cmd") || namespace.startsWith("system.")) {
			operationName = null;
		}
		if (operationName != null)
			opSb.append(operationName).append(" ");
		// A List value is written as "[a, b]", with each element formatted on its own; an empty
		// list gives "[]".
		if(q instanceof List) {
			opSb.append('[');
			boolean first = true;
			for(Object o: (List)q) {
				if(first) {
					first = false;
				} else {
					opSb.append(", ");
				}
				appendValue(operationName, o, nosql, opSb);
			}
			opSb.append(']');
		} else {
			appendValue(operationName, q, nosql, opSb);
		}
		return opSb.toString();
	}

	/**
	 * Only a Map with nosql false is masked. A null value gives "{}", and any other value,
	 * including a Map when nosql is true, is written with its toString.
	 */
	private void appendValue(String operationName, Object q, boolean nosql, StringBuilder opSb) {
		if (!nosql && q instanceof Map) {
			appendMap((Map<?, ?>) q, operationName, opSb);
		} else if(q == null) {
			opSb.append("{}");
		} else {
			opSb.append(q);
		}
	}

	// Values are masked unless the statement has no operation name and the value is a small integer.
	private void appendMap(Map<?, ?> map, String operationName, StringBuilder opSb) {
		// Nested maps are written recursively in the same form, and any other value becomes "?"
		// unless the small-integer rule applies. For example, {age: {$gt: 30}, active: 1} becomes
		// "{age: {$gt: ?}, active: ?}" with a label and "{age: {$gt: ?}, active: 1}" without one.
		opSb.append("{");
		boolean first = true;
		for(Map.Entry<?, ?> entry: map.entrySet()) {
			if(first) {
				first = false;
			} else {
				opSb.append(", ");
			}
			opSb.append(entry.getKey());
			opSb.append(": ");
			Object value = entry.getValue();
			if(value instanceof Map) {
				appendMap((Map<?, ?>)value, operationName, opSb);
			} else {
				// A List inside a map is not a Map and not an Integer, so it is written as a
				// single "?" rather than element by element.
				if(operationName == null && isSmallInteger(value)) {
					opSb.append(value);
				} else {
					opSb.append("?");
				}
			}
		}
		opSb.append("}");
	}

	/**
	 * Only boxed Integer values 0, 1 and -1 count; a Long 1 or a Double 1.0 is still masked.
	 */
	private boolean isSmallInteger(Object value) {
		if(value instanceof Integer) {
			int i = (Integer)value;
			return (i == 0 || i == 1 || i == -1);
		}
		return false;
	}

	/**
	 * Writes "[name] " into the builder and returns the name. A String is used as it is, and other
	 * objects are read by getNamespace().getCollectionName() when isTraced accepts their class
	 * with the driver class name, or by getName() when it does not.
	 */
	protected String appendNamespace(MongoAccessor accessor, Object namespaceDescriptor, StringBuilder opSb) {
		opSb.append("[");
		String namespace;
		if (namespaceDescriptor == null || namespaceDescriptor instanceof String) {
			namespace = (String) namespaceDescriptor;
		} else {
			if(contextImpl.isTraced(namespaceDescriptor.getClass(), accessor.driverClassName)) {
				namespace = accessor.getCollectionNamespace(namespaceDescriptor);
			} else {
				namespace = accessor.getName(namespaceDescriptor);
			}
		}
		// A null name, whether given directly or read by reflection, is written and returned as
		// "<unknown>".
		if (namespace != null) {
			opSb.append(namespace);
		} else {
			namespace = "<unknown>";
			opSb.append(namespace);
		}
		opSb.append("] ");
		return namespace;
	}

	/**
	 * Maps the numeric opcode: 2001 gives OP_UPDATE, 2002 OP_INSERT, 2004 OP_QUERY, 2005
	 * OP_RETRIEVE and 2006 OP_DELETE. A null message, a null value or any other number gives
	 * OP_OTHER.
	 */
	private int operationCodeOf(MongoAccessor accessor, Object message) {
		if (message == null)
			return OP_OTHER;
		Integer opCode = accessor.getValue(message);
		if (opCode == null)
			return OP_OTHER;
		switch (opCode) {
		case 2001:
			return OP_UPDATE;
		case 2002:
			return OP_INSERT;
		case 2004:
			return OP_QUERY;
		case 2005:
			return OP_RETRIEVE;
		case 2006:
			return OP_DELETE;
		}
		return OP_OTHER;
	}

	@Override
	public void setConfiguration(BaseConfig config, InstrumentationState state, boolean relevantToClassHierachy) {
		// The base configuration is applied first. The cast then requires the configuration to be
		// a PrimitiveDataInterceptor and throws ClassCastException otherwise.
		super.setConfiguration(config, state, relevantToClassHierachy);
		captureValues = ((PrimitiveDataInterceptor) config).isKeepPrimitiveData();
	}

}
