/*
 * Records calls of the MongoDB async drivers, for the 3.x and 4.x APIs, as trace entries and
 * telemetry. getInterceptionMethods supplies the interception definitions. These cover collection,
 * database, iterable, cursor and callback methods, plus copies of the collection and database
 * entries that take a session as their first argument. Entry hooks such as find, operation,
 * command, bulkWrite and singleWrite build a TraceEntry, stamp its start and return a proxy of the
 * passed object that carries the entry. onCallbackWithResult later stamps the end and either
 * finishes the entry or parks it in the shared payloads map until a cursor result or
 * onCallbackDone completes it. Finished entries are published as child events, and their counts
 * and durations build up in two atomic counters that fillTelemetryData drains.
 */
package com.torrenex.agent.base.cassandra;

import com.torrenex.agent.base.Timestamps;
import com.torrenex.agent.base.interception.BaseContext;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.interception.MetaData;
import com.torrenex.agent.base.flags.TelemetryFiller;
import com.torrenex.agent.base.event.BaseProbeEvent;
import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.shared.proxy.InstrumentedObject;
import com.torrenex.agent.base.shared.proxy.ListenerFactory;
import com.torrenex.agent.base.shared.proxy.ProxyClassFactory;
import com.torrenex.agent.base.shared.proxy.ProxyClassFactory.ProxyOption;
import com.torrenex.agent.base.util.ClassDefiner;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.collections.primitive.MapBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The two counters are AtomicLong and the payloads map is built thread-safe, so publishing,
 * parking and draining need no extra locking in this class.
 */
public class MongoAsyncRecorder extends MongoInterceptor implements TelemetryFiller {
	/**
	 * Holds the number of operations published since the last drain. beforePublish adds each
	 * entry's count; fillTelemetryData and setRecording(false) reset it to zero.
	 */
	private final AtomicLong operationCount = new AtomicLong();
	/**
	 * Holds the sum of the kind-4 times of the entries published since the last drain. It is read
	 * only to compute the mean in fillTelemetryData.
	 */
	private final AtomicLong durationTotal = new AtomicLong();
	
	/**
	 * These are the slash-form class names of the callback classes whose onResult heads each
	 * version's interception list.
	 */
	public static final String mongo3CallbackClass = "com/perfino/agent/base/callee/Mongo3Callback";
	public static final String mongo4CallbackClass = "com/perfino/agent/base/callee/Mongo4Callback";

	/**
	 * These are the slash-form names of the 3.x (com/mongodb/async) and 4.x
	 * (com/mongodb/internal/async) collection and database implementations. collectSessionMethods
	 * compares against the same names to choose which definitions get session copies.
	 */
	private static final String syncCollectionImplClass = "com/mongodb/async/client/MongoCollectionImpl"; 
    private static final String syncDatabaseImplClass = "com/mongodb/async/client/MongoDatabaseImpl";
    private static final String asyncCollectionImplClass = "com/mongodb/internal/async/client/AsyncMongoCollectionImpl"; 
    private static final String asyncDatabaseImplClass = "com/mongodb/internal/async/client/AsyncMongoDatabaseImpl";
    
    /**
     * These kind codes go to wrapWithFactory, and onCallbackWithResult switches on the same
     * numbers 0, 1 and 2. In the definition tables the constants also serve as plain numbers for
     * useMethodId, where each value equals the callback's parameter position.
     */
    private static final int KIND_OTHER = 0;
    private static final int KIND_ITERABLE = 1;
    private static final int KIND_CURSOR = 2;
    private static final int KIND_BULK = 3;
    
    /**
     * Holds entries waiting for a later step. Each is keyed by a non-null result delivered to a
     * KIND_ITERABLE wrapper. wrapResult reads entries without removing them; only onCallbackDone
     * and a null KIND_CURSOR result take them out.
     */
    private final Map<Object, TraceEntry> payloads = new MapBuilder().initialCapacity(8).threadSafe().build();

	public MongoAsyncRecorder() {
		super(true);
	}
	
	/**
	 * Drains both counters with getAndSet(0). It writes the count to data[0] and the mean duration
	 * to data[1]. Example: 4 operations totalling 1000 give 4 and 250; 3 operations totalling 1000
	 * give 3 and 333 by integer division.
	 */
	@Override
	public void fillTelemetryData(BaseContext context, long[] data) {
		long operationCount = this.operationCount.getAndSet(0);
		long durationTotal = this.durationTotal.getAndSet(0);
		data[0] = operationCount;
		if (operationCount > 0) {
			data[1] = durationTotal / operationCount;
		} else {
			// With no operations, data[1] gets the Long.MIN_VALUE marker instead of a mean, so a
			// zero count is never used as a divisor.
			data[1] = Long.MIN_VALUE;
		}
	}

	@Override
	public void setRecording(boolean recording, boolean interceptors, boolean render) { 
		super.setRecording(recording, interceptors, render);
		if (!recording) {
			operationCount.set(0);
			durationTotal.set(0);
		}
	}
	
	@Override
	public MetaData getMetaData() {
		// The cast relies on the base class returning a ProbeDescriptor. The same object is
		// changed in place and returned.
		ProbeDescriptor result = (ProbeDescriptor)super.getMetaData();
		result.setCollapsed(true);
		result.setAlwaysShown(true);
		return result;
	}
	
	@Override
	public InterceptionMethod[] getInterceptionMethods() {
		return combine(combine(super.getInterceptionMethods(), getMongo3Methods()), getMongo4Methods());
	}

	// Mongo version 3.x and 4.x call the driver asynchronously using different callback interfaces 
	private InterceptionMethod[] getMongo3Methods() {
		// In every descriptor of this list, the number given to useMethodId equals the callback
		// parameter's position. Examples: 2 for count(Bson, CountOptions, callback), 3 for
		// replaceOne and 4 for createView. collectSessionMethods relies on this when it shifts
		// that index.
		String asyncBatchCursor = "com/mongodb/async/AsyncBatchCursor";
		// {0, 2} selects the first argument and the callback of three-argument methods.
		// bulkParameters {0, 3} does the same for four-argument methods such as updateOne or
		// runCommand.
		int[] parameters = new int[] { 0, 2};
		int[] bulkParameters = new int[] { 0, 3};
		// These single-index arrays select only the callback, when it sits at position 0, 1 or 2.
		// Examples: drop(callback) uses shift0, and dropIndex(String, callback) uses shift1.
		int[] shift0 = new int[] { 0};
		int[] shift1 = new int[] { 1};
		int[] shift2 = new int[] { 2};
		// This flag word is shared by the collection, database and iterable entries. The onResult
		// entry and the cursor entries pass their own values.
		int flags = 24832;
		// The first entry targets onResult of the 3.x callback class, taking both its result and
		// its throwable. The remaining entries map driver methods to hook names through
		// setTargetMethodName; overloads that differ only in their option type share a hook name.
		InterceptionDefinition[] definitions = new InterceptionDefinition[] {
			new InterceptionDefinition(mongo3CallbackClass, "onResult", "(Ljava/lang/Object;Ljava/lang/Throwable;)V", 
					6144)
				.setTargetMethodName("onResult")
				.setEnterParameterIndices(new int [] { 0,  1}),
				
			new InterceptionDefinition(syncCollectionImplClass, "count", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(parameters)
				.setTargetMethodName("queryOpAsync_3")
				.useMethodId(KIND_CURSOR),
				
			new InterceptionDefinition(syncCollectionImplClass, "bulkWrite", "(Ljava/util/List;Lcom/mongodb/client/model/BulkWriteOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(parameters)
				.setTargetMethodName("bulkAsync")
				.useMethodId(KIND_CURSOR),
					
			new InterceptionDefinition(syncCollectionImplClass, "insertOne", "(Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(parameters)
				.setTargetMethodName("insertAsync")
				.useMethodId(KIND_CURSOR),
			
			new InterceptionDefinition(syncCollectionImplClass, "insertMany", "(Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(parameters)
				.setTargetMethodName("insertAsync")
				.useMethodId(KIND_CURSOR),
			
			new InterceptionDefinition(syncCollectionImplClass, "deleteOne", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(parameters)
				.setTargetMethodName("queryOpAsync_2")
				.useMethodId(KIND_CURSOR),
		
			new InterceptionDefinition(syncCollectionImplClass, "deleteMany", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(parameters)
				.setTargetMethodName("queryOpAsync_2")
				.useMethodId(KIND_CURSOR),
			
			new InterceptionDefinition(syncCollectionImplClass, "replaceOne", "(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(bulkParameters)
				.setTargetMethodName("queryOpAsync_1")
				.useMethodId(KIND_BULK),
	
			new InterceptionDefinition(syncCollectionImplClass, "replaceOne", "(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/ReplaceOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(bulkParameters)
				.setTargetMethodName("queryOpAsync_1")
				.useMethodId(KIND_BULK),
					
			new InterceptionDefinition(syncCollectionImplClass, "updateOne", "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(bulkParameters)
				.setTargetMethodName("queryOpAsync_1")
				.useMethodId(KIND_BULK),
						
			new InterceptionDefinition(syncCollectionImplClass, "updateOne", "(Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(bulkParameters)
				.setTargetMethodName("queryOpAsync_1")
				.useMethodId(KIND_BULK),
				
			new InterceptionDefinition(syncCollectionImplClass, "updateMany", "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(bulkParameters)
				.setTargetMethodName("queryOpAsync_1")
				.useMethodId(KIND_BULK),
						
			new InterceptionDefinition(syncCollectionImplClass, "updateMany", "(Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(bulkParameters)
				.setTargetMethodName("queryOpAsync_1")
				.useMethodId(KIND_BULK),
						
			new InterceptionDefinition(syncCollectionImplClass, "findOneAndDelete", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(parameters)
				.setTargetMethodName("findOneAndDeleteAsync")
				.useMethodId(KIND_CURSOR),
						
			new InterceptionDefinition(syncCollectionImplClass, "findOneAndReplace", "(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(bulkParameters)
				.setTargetMethodName("findOneAndReplaceAsync")
				.useMethodId(KIND_BULK),
						
			new InterceptionDefinition(syncCollectionImplClass, "findOneAndUpdate", "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(bulkParameters)
				.setTargetMethodName("findOneAndUpdateAsync")
				.useMethodId(KIND_BULK),
						
			new InterceptionDefinition(syncCollectionImplClass, "findOneAndUpdate", "(Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/FindOneAndUpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(bulkParameters)
				.setTargetMethodName("findOneAndUpdateAsync")
				.useMethodId(KIND_BULK),
			
			new InterceptionDefinition(syncCollectionImplClass, "drop", "(Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(shift0)
				.setTargetMethodName("otherOpAsync_drop")
				.useMethodId(KIND_OTHER),
						
			new InterceptionDefinition(syncCollectionImplClass, "createIndex", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/IndexOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(shift2)
				.setTargetMethodName("otherOpAsync_createIndex")
				.useMethodId(KIND_CURSOR),
						
			new InterceptionDefinition(syncCollectionImplClass, "createIndexes", "(Ljava/util/List;Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(shift1)
				.setTargetMethodName("otherOpAsync_createIndexes")
				.useMethodId(KIND_ITERABLE),
						
			new InterceptionDefinition(syncCollectionImplClass, "createIndexes", "(Ljava/util/List;Lcom/mongodb/client/model/CreateIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(shift2)
				.setTargetMethodName("otherOpAsync_createIndexes")
				.useMethodId(KIND_CURSOR),
				
			new InterceptionDefinition(syncCollectionImplClass, "dropIndex", "(Ljava/lang/String;Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(shift1)
				.setTargetMethodName("otherOpAsync_dropIndex")
				.useMethodId(KIND_ITERABLE),
						
			new InterceptionDefinition(syncCollectionImplClass, "dropIndex", "(Ljava/lang/String;Lcom/mongodb/client/model/DropIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(shift2)
				.setTargetMethodName("otherOpAsync_dropIndex")
				.useMethodId(KIND_CURSOR),
								
			new InterceptionDefinition(syncCollectionImplClass, "dropIndex", "(Lorg/bson/conversions/Bson;Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(shift1)
				.setTargetMethodName("otherOpAsync_dropIndex")
				.useMethodId(KIND_ITERABLE),
					
			new InterceptionDefinition(syncCollectionImplClass, "dropIndex", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DropIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(shift2)
				.setTargetMethodName("otherOpAsync_dropIndex")
				.useMethodId(KIND_CURSOR),

			new InterceptionDefinition(syncCollectionImplClass, "dropIndexes", "(Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(shift0)
				.setTargetMethodName("otherOpAsync_dropIndexes")
				.useMethodId(KIND_OTHER),
						
			new InterceptionDefinition(syncCollectionImplClass, "dropIndexes", "(Lcom/mongodb/client/model/DropIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(shift1)
				.setTargetMethodName("otherOpAsync_dropIndexes")
				.useMethodId(KIND_ITERABLE),
						
			new InterceptionDefinition(syncCollectionImplClass, "renameCollection", "(Lcom/mongodb/MongoNamespace;Lcom/mongodb/client/model/RenameCollectionOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(shift2)
				.setTargetMethodName("otherOpAsync_renameCollection")
				.useMethodId(KIND_CURSOR),
						
			new InterceptionDefinition(syncDatabaseImplClass, "drop", "(Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(shift0)
				.setTargetMethodName("dbOpAsync_drop")
				.useMethodId(KIND_OTHER),
					
			new InterceptionDefinition(syncDatabaseImplClass, "createCollection", "(Ljava/lang/String;Lcom/mongodb/client/model/CreateCollectionOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(shift2)
				.setTargetMethodName("dbOpAsync_createCollection")
				.useMethodId(KIND_CURSOR),
					
			new InterceptionDefinition(syncDatabaseImplClass, "createCollection", "(Ljava/lang/String;Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(shift1)
				.setTargetMethodName("dbOpAsync_createCollection")
				.useMethodId(KIND_ITERABLE),
						
			new InterceptionDefinition(syncDatabaseImplClass, "createView", "(Ljava/lang/String;Ljava/lang/String;Ljava/util/List;Lcom/mongodb/client/model/CreateViewOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(new int[] { 4})
				.setTargetMethodName("dbOpAsync_createView")
				.useMethodId(4),
					
			new InterceptionDefinition(syncDatabaseImplClass, "runCommand", "(Lorg/bson/conversions/Bson;Lcom/mongodb/ReadPreference;Ljava/lang/Class;Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(bulkParameters)
				.setTargetMethodName("runCommandAsync")
				.useMethodId(3),
					
			new InterceptionDefinition("com/mongodb/async/client/MongoIterableImpl", "batchCursor", "(Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(shift0)
				.setTargetMethodName("batchCursor")
				.useMethodId(KIND_OTHER),
			
			new InterceptionDefinition("com/mongodb/async/client/MapReduceIterableImpl", "toCollection", "(Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(shift0)
				.setTargetMethodName("mrToCollection")
				.useMethodId(KIND_OTHER),
								
			new InterceptionDefinition("com/mongodb/async/client/AggregateIterableImpl", "toCollection", "(Lcom/mongodb/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(shift0)
				.setTargetMethodName("aggregateToCollection")
				.useMethodId(KIND_OTHER),
	
			new InterceptionDefinition(asyncBatchCursor, "next", "(Lcom/mongodb/async/SingleResultCallback;)V", 6160)
				.setTargetMethodName("nextBatch")
				.setEnterParameterIndices(shift0)
				.useMethodId(KIND_OTHER),
	
			new InterceptionDefinition(asyncBatchCursor, "tryNext", "(Lcom/mongodb/async/SingleResultCallback;)V", 6160)
				.setTargetMethodName("tryNextBatch")
				.setEnterParameterIndices(shift0)
				.useMethodId(KIND_OTHER),
	
			new InterceptionDefinition(asyncBatchCursor, "close", "()V", 6160)
				.setTargetMethodName("closeCursor")
			};
		// The definitions go into a growable list so that the session variants can be appended
		// after the plain ones.
		List<InterceptionMethod> definitionList = new ArrayList<InterceptionMethod>(Arrays.asList(definitions));
		// Session copies are made for two session types. As a result, each database or collection
		// overload appears three times: plain, with com/mongodb/session/ClientSession first, and
		// with com/mongodb/async/client/ClientSession first.
		definitionList.addAll(collectSessionMethods(definitions, "com/mongodb/session/ClientSession", syncDatabaseImplClass, syncCollectionImplClass));
		definitionList.addAll(collectSessionMethods(definitions, "com/mongodb/async/client/ClientSession", syncDatabaseImplClass, syncCollectionImplClass));
		// The filter is applied after the session copies are added, so those copies also get the
		// 3.x filter.
		applyVersion(definitionList, ClassDefiner.MONGO_3_ASYNC);
		return definitionList.toArray(new InterceptionMethod[0]);
	}
	
	/**
	 * Sets the same ClassDefiner filter on every element. The cast holds because both callers fill
	 * the list only from InterceptionDefinition arrays and from collectSessionMethods results.
	 */
	private void applyVersion(List<InterceptionMethod> definitions, ClassDefiner version) {
		for (InterceptionMethod i: definitions) {
			((InterceptionDefinition)i).setFilter(version);
		}
	}

	// Copies the database and collection definitions for the overloads that take a session as first parameter
	private Collection<? extends InterceptionMethod> collectSessionMethods(InterceptionDefinition[] definitions, String sessionClassName,
			String databaseClassName, String collectionClassName) {
		// Returns an empty list when no definition targets the given database or collection class.
		List<InterceptionDefinition> result = new ArrayList<InterceptionDefinition>();
		for (InterceptionDefinition i: definitions) {
			// Only definitions on the database or collection class are taken. Callback, iterable
			// and cursor entries are left out of the session variants.
			if (i.getClassName().equals(databaseClassName) ||
					i.getClassName().equals(collectionClassName)) {
				InterceptionDefinition cloned = i.copy();
				// Inserts the session type right after the opening parenthesis, because
				// substring(1) drops the original '('. For example,
				// (Lcom/mongodb/async/SingleResultCallback;)V becomes
				// (Lcom/mongodb/session/ClientSession;Lcom/mongodb/async/SingleResultCallback;)V.
				cloned.setDisplayName("(L" + sessionClassName + ";" + cloned.getDisplayName().substring(1));			
				// Every original argument moves one position right, so a set method-id index
				// follows it. Example: 2 for count becomes 3. An index of -1 is not changed, and a
				// value of 0 is included, so drop(callback) moves from 0 to 1.
				if (cloned.getMethodIdIndex() > -1) {
					cloned.useMethodId(cloned.getMethodIdIndex() + 1);
				}
				// Enter and return indices shift in the same way, so {0, 2} becomes {1, 3}.
				// Position 0 now holds the session, which no index selects.
				cloned.setEnterParameterIndices(shiftIndices(cloned.getEnterParameterIndices()));
				cloned.setReturnParameterIndices(shiftIndices(cloned.getReturnParameterIndices()));
				result.add(cloned);
			}
		}
		return result;
	}

	// Mongo 4 is rather similar with regard to names; the callback name and package are different
	private InterceptionMethod[] getMongo4Methods() {
		// Same layout as the 3.x list, with the 4.x package names. Cursor, iterable and callback
		// types live under com/mongodb/internal/async, and the same conventions for enter indices
		// and useMethodId apply to every entry.
		String asyncBatchCursor = "com/mongodb/internal/async/AsyncBatchCursor";
		int[] parameters = new int[] { 0, 2};
		int[] bulkParameters = new int[] { 0, 3};
		int[] shift0 = new int[] { 0};
		int[] shift1 = new int[] { 1};
		int[] shift2 = new int[] { 2};
		// Same shared flag word as in the 3.x list. The onResult and cursor entries again pass
		// their own values.
		int flags = 24832;
		// As in the 3.x list, the 4.x callback's onResult comes first and receives both the result
		// and the throwable.
		InterceptionDefinition[] definitions = new InterceptionDefinition[] {
			new InterceptionDefinition(mongo4CallbackClass, "onResult", "(Ljava/lang/Object;Ljava/lang/Throwable;)V", 
					6144)
				.setTargetMethodName("onResult")
				.setEnterParameterIndices(new int [] { 0,  1}),

			new InterceptionDefinition(asyncCollectionImplClass, "count", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(parameters)
				.setTargetMethodName("queryOpAsync_3")
				.useMethodId(KIND_CURSOR),
									
			new InterceptionDefinition(asyncCollectionImplClass, "bulkWrite", "(Ljava/util/List;Lcom/mongodb/client/model/BulkWriteOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(parameters)
				.setTargetMethodName("bulkAsync")
				.useMethodId(KIND_CURSOR),
									
			new InterceptionDefinition(asyncCollectionImplClass, "insertOne", "(Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(parameters)
				.setTargetMethodName("insertAsync")
				.useMethodId(KIND_CURSOR),
							
			new InterceptionDefinition(asyncCollectionImplClass, "insertMany", "(Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(parameters)
				.setTargetMethodName("insertAsync")
				.useMethodId(KIND_CURSOR),
							
			new InterceptionDefinition(asyncCollectionImplClass, "deleteOne", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(parameters)
				.setTargetMethodName("queryOpAsync_2")
				.useMethodId(KIND_CURSOR),
						
			new InterceptionDefinition(asyncCollectionImplClass, "deleteMany", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(parameters)
				.setTargetMethodName("queryOpAsync_2")
				.useMethodId(KIND_CURSOR),
						
			new InterceptionDefinition(asyncCollectionImplClass, "replaceOne", "(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/ReplaceOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(bulkParameters)
				.setTargetMethodName("queryOpAsync_1")
				.useMethodId(KIND_BULK),
		
			new InterceptionDefinition(asyncCollectionImplClass, "updateOne", "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(bulkParameters)
				.setTargetMethodName("queryOpAsync_1")
				.useMethodId(KIND_BULK),
													
			new InterceptionDefinition(asyncCollectionImplClass, "updateOne", "(Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(bulkParameters)
				.setTargetMethodName("queryOpAsync_1")
				.useMethodId(KIND_BULK),
									
			new InterceptionDefinition(asyncCollectionImplClass, "updateMany", "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(bulkParameters)
				.setTargetMethodName("queryOpAsync_1")
				.useMethodId(KIND_BULK),
							
			new InterceptionDefinition(asyncCollectionImplClass, "updateMany", "(Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(bulkParameters)
				.setTargetMethodName("queryOpAsync_1")
				.useMethodId(KIND_BULK),
							
			new InterceptionDefinition(asyncCollectionImplClass, "findOneAndDelete", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(parameters)
				.setTargetMethodName("findOneAndDeleteAsync")
				.useMethodId(KIND_CURSOR),
							
			new InterceptionDefinition(asyncCollectionImplClass, "findOneAndReplace", "(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(bulkParameters)
				.setTargetMethodName("findOneAndReplaceAsync")
				.useMethodId(KIND_BULK),
						
			new InterceptionDefinition(asyncCollectionImplClass, "findOneAndUpdate", "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(bulkParameters)
				.setTargetMethodName("findOneAndUpdateAsync")
				.useMethodId(KIND_BULK),
							
			new InterceptionDefinition(asyncCollectionImplClass, "findOneAndUpdate", "(Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/FindOneAndUpdateOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(bulkParameters)
				.setTargetMethodName("findOneAndUpdateAsync")
				.useMethodId(KIND_BULK),
					
			new InterceptionDefinition(asyncCollectionImplClass, "drop", "(Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(shift0)
				.setTargetMethodName("otherOpAsync_drop")
				.useMethodId(KIND_OTHER),
								
			new InterceptionDefinition(asyncCollectionImplClass, "createIndex", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/IndexOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(shift2)
				.setTargetMethodName("otherOpAsync_createIndex")
				.useMethodId(KIND_CURSOR),
									
			new InterceptionDefinition(asyncCollectionImplClass, "createIndexes", "(Ljava/util/List;Lcom/mongodb/client/model/CreateIndexOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(shift2)
				.setTargetMethodName("otherOpAsync_createIndexes")
				.useMethodId(KIND_CURSOR),
									
			new InterceptionDefinition(asyncCollectionImplClass, "dropIndex", "(Ljava/lang/String;Lcom/mongodb/client/model/DropIndexOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(shift2)
				.setTargetMethodName("otherOpAsync_dropIndex")
				.useMethodId(KIND_CURSOR),
												
			new InterceptionDefinition(asyncCollectionImplClass, "dropIndex", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DropIndexOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(shift2)
				.setTargetMethodName("otherOpAsync_dropIndex")
				.useMethodId(KIND_CURSOR),
							
			new InterceptionDefinition(asyncCollectionImplClass, "dropIndexes", "(Lcom/mongodb/client/model/DropIndexOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(shift1)
				.setTargetMethodName("otherOpAsync_dropIndexes")
				.useMethodId(KIND_ITERABLE),
									
			new InterceptionDefinition(asyncCollectionImplClass, "renameCollection", "(Lcom/mongodb/MongoNamespace;Lcom/mongodb/client/model/RenameCollectionOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(shift2)
				.setTargetMethodName("otherOpAsync_renameCollection")
				.useMethodId(KIND_CURSOR),
						
			new InterceptionDefinition(asyncDatabaseImplClass, "drop", "(Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(shift0)
				.setTargetMethodName("dbOpAsync_drop")
				.useMethodId(KIND_OTHER),
									
			new InterceptionDefinition(asyncDatabaseImplClass, "createCollection", "(Ljava/lang/String;Lcom/mongodb/client/model/CreateCollectionOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(shift2)
				.setTargetMethodName("dbOpAsync_createCollection")
				.useMethodId(KIND_CURSOR),
									
			new InterceptionDefinition(asyncDatabaseImplClass, "createCollection", "(Ljava/lang/String;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(shift1)
				.setTargetMethodName("dbOpAsync_createCollection")
				.useMethodId(KIND_ITERABLE),
									
			new InterceptionDefinition(asyncDatabaseImplClass, "createView", "(Ljava/lang/String;Ljava/lang/String;Ljava/util/List;Lcom/mongodb/client/model/CreateViewOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(new int[] { 4})
				.setTargetMethodName("dbOpAsync_createView")
				.useMethodId(4),
									
			new InterceptionDefinition(asyncDatabaseImplClass, "runCommand", "(Lorg/bson/conversions/Bson;Lcom/mongodb/ReadPreference;Ljava/lang/Class;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(bulkParameters)
				.setTargetMethodName("runCommandAsync")
				.useMethodId(3),
										
			new InterceptionDefinition("com/mongodb/internal/async/client/AsyncMongoIterableImpl", "batchCursor", "(Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(shift0)
				.setTargetMethodName("batchCursor")
				.useMethodId(KIND_OTHER),
									
			new InterceptionDefinition("com/mongodb/internal/async/client/AsyncMapReduceIterableImpl", "toCollection", "(Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(shift0)
				.setTargetMethodName("mrToCollection")
				.useMethodId(KIND_OTHER),
								
			new InterceptionDefinition("com/mongodb/internal/async/client/AsyncAggregateIterableImpl", "toCollection", "(Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
				.setEnterParameterIndices(shift0)
				.setTargetMethodName("aggregateToCollection")
				.useMethodId(KIND_OTHER),
								
			new InterceptionDefinition(asyncBatchCursor, "next", "(Lcom/mongodb/internal/async/SingleResultCallback;)V", 6160)
				.setTargetMethodName("nextBatch")
				.setEnterParameterIndices(shift0)
				.useMethodId(KIND_OTHER),
								
			new InterceptionDefinition(asyncBatchCursor, "tryNext", "(Lcom/mongodb/internal/async/SingleResultCallback;)V", 6160)
				.setTargetMethodName("tryNextBatch")
				.setEnterParameterIndices(shift0)
				.useMethodId(KIND_OTHER),
								
			new InterceptionDefinition(asyncBatchCursor, "close", "()V", 6160)
				.setTargetMethodName("closeCursor")
		};
		// Only one session type is copied for 4.x, so each collection or database overload appears
		// twice: plain, and with AsyncClientSession as the first argument.
		List<InterceptionMethod> definitionList = new ArrayList<InterceptionMethod>(Arrays.asList(definitions));
		definitionList.addAll(collectSessionMethods(definitions, "com/mongodb/internal/async/client/AsyncClientSession", asyncDatabaseImplClass, asyncCollectionImplClass));
		// Applied after the session copies, so every 4.x entry, copied or not, is limited by the
		// MONGO_4_ASYNC filter.
		applyVersion(definitionList, ClassDefiner.MONGO_4_ASYNC);
		return definitionList.toArray(new InterceptionMethod[0]);
	}

	/**
	 * Never changes its input. It builds a new array with each index plus one; null and
	 * zero-length input are returned as the same reference. Example: {4} becomes {5}, and {0, 3}
	 * becomes {1, 4}.
	 */
	private int[] shiftIndices(int[] parameters) {
		if (parameters == null || parameters.length == 0) return parameters;
		int[] result = new int[parameters.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = parameters[i]+1;
		}
		return result;
	}

	/**
	 * Finishes an entry parked under ctx, looked up on the context from getThreadContext. Because
	 * it removes the key, a second call for the same ctx finds nothing and does nothing. While
	 * recording is off, the call leaves the map untouched.
	 */
	public void onCallbackDone(Class clazz, WrapperSupport support, Object ctx) {
		if (recording) {
			TraceEntry entry = payloads.remove(ctx);
			if (entry != null) {
				finishOperation(getThreadContext(), entry);
			}
		}
	}

	/**
	 * Continues an entry parked under the callback object. It wraps ctx with KIND_CURSOR; a later
	 * null result delivered to that wrapper finishes the parked entry.
	 */
	public Object onCursorResult(Class clazz, WrapperSupport support, Object callback, Object ctx, Class type) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
		return wrapResult(support, callback, ctx, type, KIND_CURSOR);
	}
		
	/**
	 * Same as onCursorResult but with KIND_BULK. For that kind, onCallbackWithResult only stamps
	 * the end and has no further branch.
	 */
	public Object onBulkResult(Class clazz, WrapperSupport support, Object callback, Object ctx, Class type) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
		return wrapResult(support, callback, ctx, type, KIND_BULK);
	}

	// Wraps the callback of a pending operation that was registered for the given object
	private Object wrapResult(WrapperSupport support, Object callback, Object ctx, Class type, int kind)
			throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
		if (recording) {
			// Uses get rather than remove, so each further continuation on the same object can be
			// wrapped again. The entry leaves the map only through onCallbackDone or a null cursor
			// result.
			TraceEntry entry = payloads.get(callback);
			if (entry != null) {
				Timestamps.stampStart(entry);
				// The callback object is passed as the wrapper's data. This lets a KIND_CURSOR
				// completion in onCallbackWithResult remove this same payloads key.
				return wrapWithFactory(ctx, type, support, entry, callback, kind);
			}
		}
		// ctx is returned unchanged when recording is off or nothing is parked for this object, so
		// the call stays uninstrumented.
		return ctx;
	}

	public Object mapReduce(Class clazz, WrapperSupport support, Object callback, Object ctx, Class type) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
		// Builds a mapReduce entry from the object's namespace and filter, with an empty string
		// for a missing filter. If the namespace reads as null, nothing is recorded and ctx comes
		// back unwrapped.
		ThreadContext tc = findConnection(callback, ctx);
		if (tc != null) {
			OperationAccessor accessor = tc.getReflectionHolder(support);
			String namespace = accessor.getNamespace(callback);
			if (namespace != null) {
				Object filter = accessor.getFilter(callback);
				String statement = "mapReduce";
				if (filter == null) {
					filter = "";
				}
				// The statement is formatted once without values and passed to createEntry.
				// createEntry formats it again with values when captureValues is set.
				TraceEntry fc = createEntry(accessor, namespace, statement, filter, KIND_OTHER, formatStatement(accessor, namespace, statement, filter, KIND_OTHER, false));
				Timestamps.stampStart(fc);
				// Null data and KIND_OTHER make the entry finish directly through the kind-0
				// branch once the wrapped callback reports.
				return wrapWithFactory(ctx, type, support, fc, null, KIND_OTHER);
			}
		}
		return ctx;
	}

	public void endMapReduce(Class clazz, WrapperSupport support) {
		// Each end hook in this class delegates to recordFailure, which takes this interceptor's
		// pending entry off the thread context.
		recordFailure();
	}

	public Object distinct(Class clazz, WrapperSupport support, Object callback, Object ctx, Class type) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
		// Follows the same path as mapReduce, but buildDistinctEntry reads the object's own
		// namespace and pipeline fields and leaves the statement empty.
		ThreadContext tc = findConnection(callback, ctx);
		if (tc != null) {
			TraceEntry fc = buildDistinctEntry(tc, support, callback);
			if (fc != null) {
				Timestamps.stampStart(fc);
				return wrapWithFactory(ctx, type, support, fc, null, KIND_OTHER);
			}
		}
		return ctx;
	}

	public void endDistinct(Class clazz, WrapperSupport support) {
		recordFailure();
	}
	
	@Nullable
	private TraceEntry buildDistinctEntry(ThreadContext tc, WrapperSupport support, Object callback) {
		OperationAccessor accessor = tc.getReflectionHolder(support);
		String namespace = accessor.getOwnNamespace(callback);
		if (namespace != null) {
			Object pipeline = accessor.getOwnPipeline(callback);
			String statement = "";
			if (pipeline == null) {
				pipeline = "";
			}
			return createEntry(accessor, namespace, statement, pipeline, KIND_OTHER, formatStatement(accessor, namespace, statement, pipeline, KIND_OTHER, false));
		}
		return null;
	}
	
	/**
	 * Unlike the other hooks, this wraps with KIND_ITERABLE. A non-null result is then parked in
	 * payloads with this entry instead of finishing it, and onCursorResult or onBulkResult picks
	 * it up from there.
	 */
	public Object find(Class clazz, WrapperSupport support, Object callback, Object ctx, Class type) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
		ThreadContext tc = findConnection(callback, ctx);
		if (tc != null) {
			TraceEntry fc = buildFindEntry(tc, support, callback);
			if (fc != null) {
				Timestamps.stampStart(fc);
				return wrapWithFactory(ctx, type, support, fc, null, KIND_ITERABLE);
			}
		}
		return ctx;
	}

	public void endFind(Class clazz, WrapperSupport support) {
		recordFailure();
	}

	@Nullable
	private TraceEntry buildFindEntry(ThreadContext tc, WrapperSupport support, Object callback) {
		OperationAccessor accessor = tc.getReflectionHolder(support);
		String namespace = null;
		Object spec = null;
		String statement = "";
		String className = callback.getClass().getName();
		if (className.endsWith("FindIterableImpl")) {
			namespace = accessor.getOperationsNamespace(callback);
			spec = accessor.getOperationsName(callback);
			statement = "find";
		} else if (className.endsWith("AggregateIterableImpl")) {
			namespace = accessor.getOwnNamespace(callback);
			spec = accessor.getOwnPipeline(callback);
			statement = "";
		} else if (className.endsWith("MapReduceIterableImpl")) {
			namespace = accessor.getNamespace(callback);
			spec = accessor.getFilter(callback);
			statement = "mapReduce";
		} else if (className.endsWith("DistinctIterableImpl")) {
			namespace = accessor.getOwnNamespace(callback);
			spec = accessor.getDistinctFilter(callback);
			// The statement becomes "distinct <field>" when the field name is readable, for
			// example "distinct age"; otherwise it is plain "distinct".
			String fieldName = accessor.getFieldName(callback);
			if (fieldName != null) {
				statement = "distinct " + fieldName;
			} else {
				statement = "distinct";
			}
		}
		if (namespace != null) {
			// A null filter or pipeline becomes an empty string before formatting, the same way
			// mapReduce handles it.
			if (spec == null) {
				spec = "";
			}
			return createEntry(accessor, namespace, statement, spec, KIND_OTHER, formatStatement(accessor, namespace, statement, spec, KIND_OTHER, false));
		}
		return null;
	}
	
	/**
	 * Records a $cmd operation; a null command skips it. The argument order differs from the other
	 * callers: the literal "$cmd" fills recordOperation's callback slot, the name is empty, the
	 * command is the formatted parameter, and ctx is the object that gets wrapped.
	 */
	public Object command(Class clazz, WrapperSupport support, Object callback, Object command, Object ctx, Class type) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
		ThreadContext tc = findConnection(callback, ctx);
		if (tc != null && command != null) {
			return recordOperation(tc, support, "$cmd", "", command, OP_OTHER, ctx, type);
		}
		return ctx;
	}

	public void endCommand(Class clazz, WrapperSupport support) {
		recordFailure();
	}

	/**
	 * Builds the statement as "[$cmd] " plus the name, preceded by the OP_OTHER label prefix in
	 * verbose mode. Example: the name listCollections gives "[$cmd] listCollections".
	 */
	public Object commandWithName(String name, Class clazz, WrapperSupport support, Object callback, Object ctx, Class type) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
		ThreadContext tc = findConnection(callback, ctx);
		if (tc != null) {
			StringBuilder builder = isVerbose() ? new StringBuilder(metaData.getMeta().labelPrefix(OP_OTHER)) : new StringBuilder();
			builder.append("[").append("$cmd").append("] ");
			return finishCommand(support, name, ctx, type, tc, builder);
		}
		return ctx;
	}

	public void endCommandWithName(String name,  Class clazz, WrapperSupport support) {
		recordFailure();
	}

	/**
	 * Same as commandWithName, except that appendNamespace writes the callback's namespace in
	 * place of the fixed "[$cmd] " tag.
	 */
	public Object commandWithBuilder(String name, Class clazz, WrapperSupport support, Object callback, Object ctx, Class type) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
		ThreadContext tc = findConnection(callback, ctx);
		if (tc != null) {
			StringBuilder builder = isVerbose() ? new StringBuilder(metaData.getMeta().labelPrefix(OP_OTHER)) : new StringBuilder();
			appendNamespace(tc.getReflectionHolder(support), callback, builder);
			return finishCommand(support, name, ctx, type, tc, builder);
		}
		return ctx;
	}
	
	public void endCommandWithBuilder(String name, Class clazz, WrapperSupport support) {
		recordFailure();
	}

	/**
	 * Creates a kind-5 entry with the full statement as both name and text, so captureValues does
	 * not change command entries. The entry finishes when the wrapped callback reports.
	 */
	private Object finishCommand(WrapperSupport support, String name, Object ctx, Class type, ThreadContext tc, StringBuilder builder)
			throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
		builder.append(name);
		String statement = builder.toString();
		TraceEntry fc = new TraceEntry(contextImpl, 5, statement, statement, metaData);
		Timestamps.stampStart(fc);
		return wrapWithFactory(ctx, type, support, fc, null, KIND_OTHER);
	}

	/**
	 * Here call is the object that is checked for existing instrumentation and wrapped, while ctx
	 * carries the parameter formatted into the statement. The returned value replaces call, and an
	 * unchanged call comes back when recording can't start.
	 */
	public Object findOneAndUpdate(Class clazz, WrapperSupport support, Object callback, Object ctx, Object call, Class type) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
		ThreadContext tc = findConnection(callback, call);
		if (tc != null) {
			return recordOperation(tc, support, callback, "findOneAndUpdate", ctx, OP_UPDATE, call, type);
		}
		return call;
	}

	public void endFindOneAndUpdate(Class clazz, WrapperSupport support) {
		recordFailure();
	}
	
	/**
	 * Same pattern as findOneAndUpdate, with an OP_UPDATE meaning and the name
	 * "findOneAndReplace".
	 */
	public Object findOneAndReplace(Class clazz, WrapperSupport support, Object callback, Object ctx, Object call, Class type) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
		ThreadContext tc = findConnection(callback, call);
		if (tc != null) {
			return recordOperation(tc, support, callback, "findOneAndReplace", ctx, OP_UPDATE, call, type);
		}
		return call;
	}

	public void endFindOneAndReplace(Class clazz, WrapperSupport support) {
		recordFailure();
	}

	/**
	 * Same pattern as findOneAndUpdate, with an OP_DELETE meaning and the name "findOneAndDelete".
	 */
	public Object findOneAndDelete(Class clazz, WrapperSupport support, Object callback, Object ctx, Object call, Class type) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
		ThreadContext tc = findConnection(callback, call);
		if (tc != null) {
			return recordOperation(tc, support, callback, "findOneAndDelete", ctx, OP_DELETE, call, type);
		}
		return call;
	}

	public void endFindOneAndDelete(Class clazz, WrapperSupport support) {
		recordFailure();
	}

	/**
	 * The base class maps code to both the operation name and the meaning code, so a single hook
	 * serves several driver methods.
	 */
	public Object operation(int code, Class clazz, WrapperSupport support, Object callback, Object ctx, Object call, Class type) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
		ThreadContext tc = findConnection(callback, call);
		if (tc != null) {
			return recordOperation(tc, support, callback, operationName(code), ctx, operationCode(code), call, type);
		}
		return call;
	}

	public void endOperation(int code, Class clazz, WrapperSupport support) {
		recordFailure();
	}

	/**
	 * Formats the statement once without values, creates the entry and wraps call. The wrapper
	 * gets null data and KIND_OTHER, so its entry finishes when the wrapped callback reports.
	 */
	private Object recordOperation(ThreadContext tc, WrapperSupport support, Object callback, String name, Object ctx, int meaning, Object call, Class type) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
		OperationAccessor accessor = tc.getReflectionHolder(support);
		TraceEntry fc = createEntry(accessor, callback, name, ctx, meaning, formatStatement(accessor, callback, name, ctx, meaning, false));
		Timestamps.stampStart(fc);
		return wrapWithFactory(call, type, support, fc, null, KIND_OTHER);
	}

	/**
	 * Builds the name from the verbose label prefix for kind 3, the namespace and "bulk write
	 * operation"; createBulkEntry then adds the request count. Example: 3 statements give a
	 * statement ending in "bulk write operation 3 requests".
	 */
	public Object bulkWrite(Class clazz, WrapperSupport support, Object callback, List statements, Object ctx, Class type) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
		ThreadContext tc = findConnection(callback, ctx);
		if (tc != null) {
			StringBuilder builder = isVerbose() ? new StringBuilder(metaData.getMeta().labelPrefix(KIND_BULK)) : new StringBuilder();
			appendNamespace(tc.getReflectionHolder(support), callback, builder);
			builder.append("bulk write operation");
			TraceEntry fc = createBulkEntry(statements, builder);
			Timestamps.stampStart(fc);
			ctx = wrapWithFactory(ctx, type, support, fc, null, KIND_OTHER);
		}
		return ctx;
	}

	public void endBulkWrite(Class clazz, WrapperSupport support) {
		recordFailure();
	}
	
	/**
	 * Counts the message in buildMessage, which also sets lastSpan on this thread's context. A
	 * List contributes its size, any other non-null object 1 and null 0.
	 */
	public Object singleWrite(Class clazz, WrapperSupport support, Object callback, Object message, Object ctx, Class type) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
		ThreadContext tc = findConnection(callback, ctx);
		if (tc != null) {
			StringBuilder builder = isVerbose() ? new StringBuilder(metaData.getMeta().labelPrefix(KIND_BULK)) : new StringBuilder();
			appendNamespace(tc.getReflectionHolder(support), callback, builder);
			TraceEntry fc = buildMessage(message, tc, builder);
			Timestamps.stampStart(fc);
			ctx = wrapWithFactory(ctx, type, support, fc, null, KIND_OTHER);
		}
		return ctx;
	}

	public void endSingleWrite(Class clazz, WrapperSupport support) {
		recordFailure();
	}

	/**
	 * Caches the proxy factory on the WrapperSupport and rebuilds it only when it is absent or was
	 * built for another class, so switching between types on one support rebuilds it each time.
	 * create receives the original object, the entry, the data object and the kind.
	 */
	private static Object wrapWithFactory(Object ctx, Class type, WrapperSupport support, TraceEntry fc, Object callback, int meaning)
			throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
		ListenerFactory factory = support.getWrapperFactory();
		if (factory == null || factory.getWrappedClass() != type) {
			factory = ProxyClassFactory.createFactory(type, support.getWrapperClassName(), true, ProxyOption.FINAL, ProxyOption.NONE, ProxyOption.FINAL);
			support.setWrapperFactory(factory);
		}
		ctx = factory.create(ctx, fc, callback, meaning);
		return ctx;
	}


	/**
	 * Does nothing without a current context or without an instrumented object. Otherwise it reads
	 * the entry and the kind from the wrapper. Kind 0 finishes the entry now; kind 1 parks it
	 * under a non-null result; kind 2 finishes the entry parked under the wrapper's data once the
	 * result is null.
	 */
	public void onCallbackWithResult(Class clazz, WrapperSupport support, Object instrumented, Object resultObject, Object throwable) {
		ThreadContext tc = currentContext();
		if (tc != null && instrumented != null) {
			InstrumentedObject typed = (InstrumentedObject) instrumented;
			TraceEntry fc = (TraceEntry)typed.__ejt_getPayload();
			// A callback that reports a throwable finishes its entry the same way as one that
			// delivers a result.
			if (fc != null) {
				// The end is stamped before the switch. A KIND_ITERABLE entry therefore already
				// carries an end time while it waits in payloads, and wrapResult stamps its start
				// again later.
				Timestamps.stampEnd(fc);
				switch (typed.__ejt_getType()) {
				case 0:
					finishOperation(tc, fc);
					break;
				case 1:
					// A null result under kind 1 leaves the entry out of payloads, so no
					// continuation can find it.
					if (resultObject != null) {
						payloads.put(resultObject, fc);
					}
					break;
				case 2:
					// Only a null result finishes the parent entry. A non-null result leaves the
					// entry parked for further continuations on the same object.
					if (resultObject == null) {
						TraceEntry parentEntry = payloads.remove(typed.__ejt_getData());
						if (parentEntry != null) {
							finishOperation(tc, parentEntry);
						}
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Publishes the child event and updates the counters through beforePublish, then finishes the
	 * entry on the shared context.
	 */
	protected void finishOperation(ThreadContext tc, TraceEntry entry) {
		beforePublish(tc, entry);
		contextImpl.finishEvent(entry);
	}

	/**
	 * Uses getThreadContext rather than currentContext, and hands this interceptor to takeEntry so
	 * that its pending entry is removed.
	 */
	private void recordFailure() {
		ThreadContext tc = getThreadContext();
		tc.takeEntry(this);
	}

	private ThreadContext findConnection(Object callback, Object returnObject) {
		ThreadContext tc = currentContext();
		// Returns null, which makes every caller skip recording, in four cases: there is no
		// current context, the context can't start, the callback is null, or the object to return
		// is already an InstrumentedObject. The last case keeps a wrapper from being wrapped
		// twice.
		if (tc == null || !tc.canStart() || callback == null || returnObject instanceof InstrumentedObject) return null;
		return tc;
	}
	
	@Override
	protected void beforePublish(ThreadContext tc, TraceEntry fc) {
		// Creates the probe event from the entry's kind, attaches the label taken from the entry,
		// and adds the event as a child of the context before the counters are updated.
		BaseProbeEvent pe = (BaseProbeEvent)contextImpl.createIndexedPayload(fc, fc.getKind(), null);
		pe.withDescriptor(contextImpl, fc.takeLabel());
		contextImpl.addChild(pe);
		// The duration is added at full width to the running total.
		durationTotal.addAndGet(fc.getTimeOfKind(4));
		// Adds the entry's count rather than one, so a single entry can count as several
		// operations in data[0].
		operationCount.addAndGet(fc.getCount());
	}
	
	@Override
	protected void publish(ThreadContext tc, TraceEntry fc) {
		contextImpl.finishEvent(fc);
	}
	
	@Override 
	protected TraceEntry buildOperation(ThreadContext tc, Object callback, StringBuilder builder, int meaning) {
		String name;
		if (meaning == 0) {
			name = builder.toString() + " other operations";
		} else {
			name = builder.toString();
		}
		if (callback != null) {
			builder.append(callback);
		}
		String statement = builder.toString();
		TraceEntry fc = new TraceEntry(contextImpl, meaning, name, statement, metaData);
		// Each build override in this class records its new entry as the context's lastSpan.
		tc.lastSpan = fc;
		return fc;
	}

	@Override
	protected TraceEntry buildMessage(Object message, ThreadContext tc, StringBuilder builder) {
		// The name is taken before the count is appended, so it leaves out the object count.
		// Example: a 5-element list gives a statement ending in "5 objects" under kind 3.
		String name = builder.toString();
		builder.append(countObjects(message)).append(" objects");
		TraceEntry fc = new TraceEntry(contextImpl, 3, name, builder.toString(), metaData);
		tc.lastSpan = fc;
		return fc;
	}

	/**
	 * Counts a List by its size, any other non-null message as 1, and null as 0.
	 */
	private int countObjects(Object message) {
		if (message != null) {
			if (message instanceof List) {
				return ((List) message).size();
			} else {
				return 1;
			}
		} else {
			return 0;
		}
	}

	@Override
	protected TraceEntry buildEntry(ThreadContext tc, MongoAccessor tca, Object callback, String collection, Object parameter, int meaning, String fixedStatement) {
		// Same entry as recordOperation would build, but it is also registered as lastSpan.
		TraceEntry fc = createEntry(tca, callback, collection, parameter, meaning, fixedStatement);
		tc.lastSpan = fc;
		return fc;
	}

	@NotNull
	private TraceEntry createEntry(MongoAccessor tca, Object callback, String collection, Object parameter, int meaning,
			String fixedStatement) {
		// The name is always the value-free fixedStatement. The statement text contains values
		// only when captureValues is set, by formatting again with the flag true.
		String format;
		if (captureValues) {
			format = formatStatement(tca, callback, collection, parameter, meaning, true);
		} else {
			format = fixedStatement;
		}
		return new TraceEntry(contextImpl, meaning, fixedStatement, format, metaData);
	}
	
	@Override
	protected TraceEntry buildBulkEntry(List statements, ThreadContext tc, StringBuilder builder) {
		TraceEntry fc = createBulkEntry(statements, builder);
		tc.lastSpan = fc;
		return fc;
	}

	@NotNull
	private TraceEntry createBulkEntry(List statements, StringBuilder builder) {
		// The name is the builder text before the count; a null statements list counts as 0.
		// Example: 2 statements append " 2 requests" to the statement only.
		String name = builder.toString();
		builder.append(' ').append(statements == null ? 0 : statements.size()).append(" requests");
		return new TraceEntry(contextImpl, KIND_BULK, name, builder.toString(), metaData);
	}
	
	/**
	 * Reads the namespace, filter, pipeline and operations fields from driver objects by
	 * reflection. Each Field slot starts as unsetField; every read passes the slot through
	 * resolveField and keeps the returned Field for the next call.
	 */
	public static class OperationAccessor extends MongoAccessor {

		private Field ownNamespaceField = unsetField;
		private Field ownFilterField = unsetField;
		private Field ownCollectionNamespaceField = unsetField;
		private Field ownPipelineField = unsetField;
		private Field cachedField = unsetField;

		/**
		 * These two slots are package-private, unlike the others, and are used only by the
		 * operations fallback in getOperationsNamespace.
		 */
		Field ownOperationsField = unsetField;
		Field nestedOperationsField = unsetField;
	
		public OperationAccessor(String version) {
			super(version);
		}

		private String getNamespaceFromNested(Object casted) {
			// Reads the operations field of the inner object and passes its value to
			// getCommandNamespace. A null value gives null.
			nestedOperationsField = resolveField(nestedOperationsField, casted.getClass(), "operations");
			Object operations = getFieldValue(false, nestedOperationsField, casted);
			if (operations != null) {
				return getCommandNamespace(operations);
			}
			return null;
		}

		private String getNamespaceFromOperations(Object callback) {
			// Takes two hops: this object's operations field, then that value's own operations
			// field through getNamespaceFromNested.
			ownOperationsField = resolveField(ownOperationsField, callback.getClass(), "operations");
			Object operations = getFieldValue(false, ownOperationsField, callback);
			if (operations != null) {
				return getNamespaceFromNested(operations);
			}
			return null;
		}

		// Falls back to the nested operations if the object has no namespace field of its own
		public String getOperationsNamespace(Object callback) {
			// Once resolveField has returned null for namespace, the slot stays null, and later
			// calls go straight to the operations route without resolving again.
			if (ownNamespaceField == null) {
				return getNamespaceFromOperations(callback);
			} else {
				ownNamespaceField = resolveField(ownNamespaceField, callback.getClass(), "namespace");
				if (ownNamespaceField == null) {
					return getNamespaceFromOperations(callback);
				} else {
					// A field that is present but holds null yields null here, with no fallback to
					// the operations route.
					Object ourNamespace = getFieldValue(false, ownNamespaceField, callback);
					if (ourNamespace != null) {
						return getCollectionName(ourNamespace);
					}
				}
			}
			return null;
		}

		public Object getOperationsName(Object callback) {
			// Reads the filter field, which becomes the spec formatted into find statements.
			ownFilterField = resolveField(ownFilterField, callback.getClass(), "filter");
			return getFieldValue(false, ownFilterField, callback);
		}

		public String getOwnNamespace(Object callback) {
			// Keeps its own cache slot even though it resolves the same field name as
			// getOperationsNamespace, so the two methods never share a resolution.
			ownCollectionNamespaceField = resolveField(ownCollectionNamespaceField, callback.getClass(), "namespace");		
			Object ourNamespace = getFieldValue(false, ownCollectionNamespaceField, callback);
			if (ourNamespace != null) {
				return getCollectionName(ourNamespace);
			}
			return null;
		}

		public Object getOwnPipeline(Object callback) {
			// Reads the pipeline field; a null result is turned into an empty spec by the callers.
			ownPipelineField = resolveField(ownPipelineField, callback.getClass(), "pipeline");
			return getFieldValue(false, ownPipelineField, callback);
		}
	}
}
