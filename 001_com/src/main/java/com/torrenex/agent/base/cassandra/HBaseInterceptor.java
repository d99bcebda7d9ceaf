/*
 * Records HBase client calls as timed spans on the probe context and keeps running counts and
 * total times that feed a two-column telemetry sample. getInterceptionMethods lists the client
 * methods to hook. Begin handlers build a bracketed table label plus operation text, create an
 * OperationSpan, pass it to ErrorReporter.finishMetric and park it in the calling thread's
 * ThreadState. The matching end handlers pop that span, attach a descriptor event, finish it and
 * add its time and count to two shared AtomicLongs, which fillTelemetryData drains. Table names,
 * scans, filters and job classes are read by reflection through ReflectionAccessor, computed
 * labels are cached per thread, and map-reduce jobs wait in pendingJobs between registerJob and
 * endJob.
 */
package com.torrenex.agent.base.cassandra;

import com.torrenex.agent.base.interception.BaseContext;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.interception.MetaData;
import com.torrenex.agent.base.interception.Unit;
import com.torrenex.agent.base.flags.BaseInterceptor;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.interception.Span;
import com.torrenex.agent.base.flags.TelemetryFiller;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.event.BaseProbeEvent;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.reflect.ReflectiveLookup;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Serves as the BaseInterceptor for HBase and as the TelemetryFiller for the two columns declared
 * in getMetaData: operations counted and average time per operation.
 */
public class HBaseInterceptor extends BaseInterceptor implements TelemetryFiller {

    /**
     * Kind indices for Metric.getTimeOfKind; every end path reads the span time with KIND_FOUR
     * before adding it to totalTime.
     */
    private static final int KIND_ZERO = 0;
    private static final int KIND_ONE = 1;
    private static final int KIND_TWO = 2;
    private static final int KIND_THREE = 3;
    private static final int KIND_FOUR = 4;
    private static final int KIND_FIVE = 5;

    /**
     * Operation codes for single-row calls, used by operationName and operationCategory. The
     * query_N target names in getInterceptionMethods carry the same numbers, such as query_3 for
     * mutateRow and OP_MUTATE.
     */
    private static final int OP_EXISTS = 0;
    private static final int OP_GET = 1;
    private static final int OP_DELETE = 2;
    private static final int OP_MUTATE = 3;
    private static final int OP_APPEND = 4;

    /**
     * Codes for list-based calls, used by batchName and operationType and matching the batch_N
     * target names, so batch_2 is the list form of delete.
     */
    private static final int BATCH_BATCH = 0;
    private static final int BATCH_GET = 1;
    private static final int BATCH_DELETE = 2;

    /**
     * Aggregation codes that aggregationName turns into labels; the aggregation_N and
     * aggregationTable_N targets share this numbering, so index 6 is median for both.
     */
    private static final int AGG_MAX = 0;
    private static final int AGG_MIN = 1;
    private static final int AGG_ROW_COUNT = 2;
    private static final int AGG_SUM = 3;
    private static final int AGG_AVG = 4;
    private static final int AGG_STD = 5;
    private static final int AGG_MEDIAN = 6;

    /**
     * Scans whose table name equals this string are skipped by beginScan and describeScan, so no
     * span is created for them.
     */
    public static final String META_TABLE_NAME = "hbase:meta";
    /**
     * Used by the loadCache hook and by the reflective reads of getTable, getScan and the cache
     * field, which name this class when resolving.
     */
    public static final String CLIENT_SCANNER_CLASS = "org.apache.hadoop.hbase.client.ClientScanner";

    /**
     * Each thread gets its own ThreadState tied to this interceptor. It holds the span begun on
     * that thread, the writing flag and the name caches, so handlers on different threads never
     * pop each other's spans.
     */
    private ThreadLocal<ThreadState> threadState = new ThreadLocal<ThreadState>() {

        @Override
        protected ThreadState initialValue() {
            return new ThreadState(HBaseInterceptor.this);
        }
    };

    /**
     * Pending map-reduce jobs keyed by the Job object, written by registerJob and read by endJob.
     * The map is built with weak keys and, unlike ThreadState, is one map for the whole
     * interceptor, shared by all threads.
     */
    private Map<Object, PendingJob> pendingJobs = new com.torrenex.agent.base.util.collections.primitive.MapBuilder().initialCapacity(16).weakKeys().build();

    /**
     * Number of finished operations since the last fillTelemetryData or reset; each end path adds
     * span.getCount().
     */
    private AtomicLong operationCount = new AtomicLong();
    /**
     * Sum of span times since the last drain, divided by operationCount in fillTelemetryData to
     * get the average.
     */
    private AtomicLong totalTime = new AtomicLong();

    /**
     * The flag goes to BaseInterceptor unchanged; the no-argument constructor passes true.
     */
    public HBaseInterceptor(boolean required) {
        super(required);
    }

    public HBaseInterceptor() {
        this(true);
    }

    /**
     * Returns the calling thread's ThreadState, created on first use through initialValue.
     */
    public ThreadState state() {
        return threadState.get();
    }

    @Override
    public MetaData getMetaData() {
        // Declares the probe named HBase as visible, required, editable and not sortable.
        ProbeDescriptor result = (ProbeDescriptor)MetaData.create("HBase").setVisible(true).setRequired(true).setEditable(true)
                .setSortable(false);
        // Positions 0 to 5 here match the kind numbers given to OperationSpan: 0 and 1 for scanner
        // spans, 2 for queries, 3 for modifications, 4 for map-reduce jobs and 5 for aggregations.
        result.setValues(new String[] { "Scanner open", "Scanner fetch", "Query", "Modify", "Map-reduce", "Aggregation" });
        // Column order matches the value order written by fillTelemetryData: index 0 is the count,
        // index 1 the average.
        result.addColumn("Executed Operations", Unit.PER_SECOND, 0, "eo", true);
        result.addColumn("Average Operation Execution Time", Unit.MICROSECONDS, 0, "at", true);
        return result;
    }

    /**
     * Drains both counters with getAndSet(0), so each call reports only what finished since the
     * previous call. With 4 operations totalling 1000 time units, values becomes {4, 250}. With
     * none, values[1] is set to Long.MIN_VALUE instead of dividing by zero.
     */
    public void fillTelemetryData(BaseContext context, long[] values) {
        long count = operationCount.getAndSet(0);
        long time = totalTime.getAndSet(0);
        values[0] = count;
        if (count > 0) {
            values[1] = time / count;
        } else {
            // Stands for no average in this interval, as opposed to an average of zero.
            values[1] = Long.MIN_VALUE;
        }
    }

    @Override
    public void setRecording(boolean recording, boolean profiling, boolean reset) {
        super.setRecording(recording, profiling, reset);
        // Turning recording off clears both counters, so the next recording session does not start
        // from old totals.
        if (!recording) {
            operationCount.set(0);
            totalTime.set(0);
        }
    }

    /**
     * Each definition names a class, a method and its JVM descriptor to hook, plus a handler
     * target name. Several overloads or classes share one target name: get(Get) and getRowOrBefore
     * both report as query_1, both batch overloads as batch_0, and three scanner classes as
     * loadCache.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        // Flag value used by most entries; the scanner call, mapper-job and loadCache entries pass
        // their own values.
        final int scope = 24832;
        // setEnterParameterIndices picks which call arguments reach the handler. The list-based
        // get, delete and batch entries pass argument 0, the List of operations. Aggregation
        // entries pass arguments 0 and 2, the table (byte array or Table) and the Scan.
        // initTableMapperJob passes 0, 1 and 5: the table name String, the Scan and the Job. Both
        // waitForCompletion and submit on Job use the mapReduceWait target.
        return new InterceptionMethod[] { new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "flushCommits", "()V", scope)
                .setTargetMethodName("put"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "mutateRow",
                        "(Lorg/apache/hadoop/hbase/client/RowMutations;)V", scope).setTargetMethodName("query_3"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "append",
                        "(Lorg/apache/hadoop/hbase/client/Append;)Lorg/apache/hadoop/hbase/client/Result;", scope)
                        .setTargetMethodName("query_4"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "exists", "(Lorg/apache/hadoop/hbase/client/Get;)Z", scope)
                        .setTargetMethodName("query_0"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "get",
                        "(Lorg/apache/hadoop/hbase/client/Get;)Lorg/apache/hadoop/hbase/client/Result;", scope).setTargetMethodName("query_1"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "getRowOrBefore",
                        "([B[B)Lorg/apache/hadoop/hbase/client/Result;", scope).setTargetMethodName("query_1"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "get",
                        "(Ljava/util/List;)[Lorg/apache/hadoop/hbase/client/Result;", scope).setEnterParameterIndices(new int[] { 0 })
                        .setTargetMethodName("batch_1"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "delete",
                        "(Lorg/apache/hadoop/hbase/client/Delete;)V", scope).setTargetMethodName("query_2"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "delete", "(Ljava/util/List;)V", scope)
                        .setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("batch_2"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "batch", "(Ljava/util/List;)[Ljava/lang/Object;",
                        scope).setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("batch_0"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable", "batch",
                        "(Ljava/util/List;[Ljava/lang/Object;)V", scope).setEnterParameterIndices(new int[] { 0 })
                        .setTargetMethodName("batch_0"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.ScannerCallable", "call", "()Ljava/lang/Object;",
                        24576).setTargetMethodName("scanner"),
                new InterceptionDefinition("org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil", "initTableMapperJob",
                        "(Ljava/lang/String;Lorg/apache/hadoop/hbase/client/Scan;Ljava/lang/Class;"
                                + "Ljava/lang/Class;Ljava/lang/Class;Lorg/apache/hadoop/mapreduce/Job;ZLjava/lang/Class;)V",
                        6400).setEnterParameterIndices(new int[] { 0, 1, 5 }).setTargetMethodName("mapper"), 
        		new InterceptionDefinition("org.apache.hadoop.mapreduce.Job", "waitForCompletion", "(Z)Z", scope).setTargetMethodName("mapReduceWait"),
        		new InterceptionDefinition("org.apache.hadoop.mapreduce.Job", "submit", "()V", scope).setTargetMethodName("mapReduceWait"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "max",
                        "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
                        scope).setEnterParameterIndices(new int[] { 0, 2 }).setTargetMethodName("aggregation_0"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "min",
                        "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
                        scope).setEnterParameterIndices(new int[] { 0, 2 }).setTargetMethodName("aggregation_1"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "rowCount",
                        "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)J", scope)
                        .setEnterParameterIndices(new int[] { 0, 2 }).setTargetMethodName("aggregation_2"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "sum",
                        "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
                        scope).setEnterParameterIndices(new int[] { 0, 2 }).setTargetMethodName("aggregation_3"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "avg",
                        "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)D", scope)
                        .setEnterParameterIndices(new int[] { 0, 2 }).setTargetMethodName("aggregation_4"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "std",
                        "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)D", scope)
                        .setEnterParameterIndices(new int[] { 0, 2 }).setTargetMethodName("aggregation_5"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "median",
                        "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
                        scope).setEnterParameterIndices(new int[] { 0, 2 }).setTargetMethodName("aggregation_6"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "max",
                        "(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;"
                                + "Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;", scope).setEnterParameterIndices(new int[] { 0, 2 })
                        .setTargetMethodName("aggregationTable_0"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "min",
                        "(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;"
                                + "Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;", scope).setEnterParameterIndices(new int[] { 0, 2 })
                        .setTargetMethodName("aggregationTable_1"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "rowCount",
                        "(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;"
                                + "Lorg/apache/hadoop/hbase/client/Scan;)J", scope).setEnterParameterIndices(new int[] { 0, 2 })
                        .setTargetMethodName("aggregationTable_2"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "sum",
                        "(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;"
                                + "Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;", scope).setEnterParameterIndices(new int[] { 0, 2 })
                        .setTargetMethodName("aggregationTable_3"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "avg",
                        "(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;"
                                + "Lorg/apache/hadoop/hbase/client/Scan;)D", scope).setEnterParameterIndices(new int[] { 0, 2 })
                        .setTargetMethodName("aggregationTable_4"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "std",
                        "(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;"
                                + "Lorg/apache/hadoop/hbase/client/Scan;)D", scope).setEnterParameterIndices(new int[] { 0, 2 })
                        .setTargetMethodName("aggregationTable_5"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "median",
                        "(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;"
                                + "Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;", 
                        scope).setEnterParameterIndices(new int[] { 0, 2 }).setTargetMethodName("aggregationTable_6"),
                new InterceptionDefinition(CLIENT_SCANNER_CLASS, "loadCache", "()V", 73728)
                        .setTargetMethodName("loadCache"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.ClientSmallReversedScanner", "loadCache", "()V", 
                        73728).setTargetMethodName("loadCache"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.ClientSmallScanner", "loadCache", "()V",
                        73728).setTargetMethodName("loadCache") };
    }

    /**
     * Handles a write-buffer flush. A span is created only when the table object's write buffer
     * can be read and holds at least one entry; a null or empty buffer records nothing. The span
     * is kind 3 (Modify), and its text adds the buffered count, for example "[users] PUT 3
     * operations".
     */
    public void beginPut(Class source, Object object) {
        if (contextImpl.isSuspended()) {
            ThreadState state = state();
            List buffer = state.readWriteBufferOf(object);
            if (buffer != null && buffer.size() > 0) {
                if (state.canStart()) {
                    // Marks that a PUT span is open so endBatch knows it has something to close;
                    // the other end handlers do not look at this flag.
                    state.writing = true;
                    String name = describeOperation(state, object, "PUT");
                    StringBuilder text = appendOperationCount(name, buffer);
                    OperationSpan span = new OperationSpan(contextImpl, 3, name, text.toString(), metaData);
                    ErrorReporter.finishMetric(contextImpl, span);
                    // Parks the span for the end handler; popSpan hands it out once and then
                    // clears the slot.
                    state.lastSpan = span;
                }
            }
        }
    }

    /**
     * Closes a PUT span only if beginPut opened one on this thread. writing is cleared only when
     * endSpan actually finished a span, so the flag stays set if nothing was popped.
     */
    public void endBatch(Class source) {
        ThreadState state = state();
        if (state.writing && endSpan(state)) {
            state.writing = false;
        }
    }

    /**
     * Handles single-row calls. kind picks the label through operationName and the category
     * through operationCategory, so OP_GET gives "[t] GET" in category 2 and OP_DELETE gives "[t]
     * DELETE" in category 3. The same string is used as both span name and descriptor text.
     */
    public void beginQuery(int kind, Class source, Object object) {
        if (contextImpl.isSuspended()) {
            ThreadState state = state();
            if (state.canStart()) {
                String name = describeOperation(state, object, operationName(kind));
                OperationSpan span = new OperationSpan(contextImpl, operationCategory(kind), name, name, metaData);
                ErrorReporter.finishMetric(contextImpl, span);
                state.lastSpan = span;
            }
        }
    }

    public void endQuery(int kind, Class source) {
        // Passing null makes endSpan look up the calling thread's state; kind and source are not
        // used.
        endSpan((ThreadState)null);
    }

    /**
     * Works like beginQuery but for list-based calls. The label comes from batchName, the category
     * from operationType, and the text appends the list size, for example "[t] DELETE 2
     * operations". operations must be non-null, because appendOperationCount calls size on it.
     */
    public void beginOperations(int kind, Class source, Object object, List operations) {
        if (contextImpl.isSuspended()) {
            ThreadState state = state();
            if (state.canStart()) {
                String name = describeOperation(state, object, batchName(kind));
                StringBuilder text = appendOperationCount(name, operations);
                OperationSpan span = new OperationSpan(contextImpl, operationType(kind), name, text.toString(), metaData);
                ErrorReporter.finishMetric(contextImpl, span);
                state.lastSpan = span;
            }
        }
    }

    public void endOperations(int kind, Class source) {
        endSpan((ThreadState)null);
    }

    /**
     * Reads the table through getTable and the Scan through the scanner's getScan. A missing table
     * name, the hbase:meta table or a null Scan yields no span. Otherwise the span is kind 1, and
     * its name and text are the same table-plus-options string, such as "[t] START_ROW, STOP_ROW".
     */
    public void beginScan(Class source, Object object) {
        if (contextImpl.isSuspended()) {
            ThreadState state = state();
            if (state.canStart()) {
                String name = tableNameOf(state.readTableOf(object));
                if (name == null || META_TABLE_NAME.equals(name)) {
                    return;
                }
                Object scan = state.readScanFromScannerOf(object);
                if (scan != null) {
                    StringBuilder result = new StringBuilder();
                    appendTableName(name, result);
                    appendScanOptions(state, scan, result);
                    String text = result.toString();
                    OperationSpan span = new OperationSpan(contextImpl, 1, text, text, metaData);
                    ErrorReporter.finishMetric(contextImpl, span);
                    state.lastSpan = span;
                }
            }
        }
    }

    /**
     * Closes the span from beginScan and reports how many rows the scanner's cache field holds
     * after the call.
     */
    public void endScan(Class source, Object object) {
        if (contextImpl.isSuspended()) {
            ThreadState state = state();
            OperationSpan span = (OperationSpan)state.popSpan(this);
            if (span != null) {
                span.open(contextImpl);
                int kind = span.getSpanKind();
                // The payload is indexed by the span's own category from getSpanKind, not by
                // getKind, which is fixed.
                BaseProbeEvent event = (BaseProbeEvent)contextImpl.createIndexedPayload(span, kind, null);
                String sql = span.takeSql();
                Object cache = state.readCacheOf(object);
                // When cache is not a Collection, no child event is attached, but the span is
                // still finished and counted below.
                if (cache instanceof Collection) {
                    int count = ((Collection) cache).size();
                    if (count == 0) {
                        // don't report a span if we didn't get results
                        return;
                    }
                    // Appends the row count to the scan text: 1 gives "... 1 row" and 5 gives "...
                    // 5 rows".
                    String result = sql + ' ' + count + " row" + (count == 1? "" : "s");
                    event.withDescriptor(contextImpl, result);
                    contextImpl.addChild(event);
                }
                // close the span
                contextImpl.finishEvent(span);
                // Time and count are added only on this path; the early return for an empty cache
                // skips both.
                totalTime.addAndGet(span.getTimeOfKind(KIND_FOUR));
                operationCount.addAndGet(span.getCount());
            }
        }
    }

    /**
     * Discards the span parked on this thread without finishing it, so no event is reported and
     * nothing is added to the counters.
     */
    public void onThrow(Throwable t, Class source, Object object) {
        if (contextImpl.isSuspended()) {
            ThreadState state = state();
            state.popSpan(this);
        }
    }

    /**
     * Describes a scanner-producing object once per object per thread. The first time,
     * describeScan builds the label, it is cached in objectNameMap, and the span is kind 0 with
     * the label as its text. Later calls for the same object reuse the cached label as kind 1 with
     * empty text. A null describeScan result, as for hbase:meta, creates no span and caches
     * nothing.
     */
    public void beginTable(Class source, Object object) {
        if (contextImpl.isSuspended()) {
            ThreadState state = state();
            if (state.canStart()) {
                Map objectMap = state.objectNameMap();
                String name = (String)objectMap.get(object);
                String text;
                int selectType;
                if (name == null) {
                    name = describeScan(state, object);
                    if (name == null) {
                        return;
                    }
                    objectMap.put(object, name);
                    text = name;
                    selectType = 0;
                } else {
                    text = "";
                    selectType = 1;
                }
                // Kind 0 marks a first sighting that carries the full scan text; kind 1 marks a
                // repeat whose text endScanRows fills with the row count.
                OperationSpan span = new OperationSpan(contextImpl, selectType, name, text, metaData);
                ErrorReporter.finishMetric(contextImpl, span);
                state.lastSpan = span;
            }
        }
    }

    /**
     * Closes the span from beginTable. result must be null or an Object array, and its length is
     * the row count. Kind 0 spans keep their scan text as the descriptor, while kind 1 spans
     * report the count. For example, 3 results on a kind 1 span give "3 rows".
     */
    public void endScanRows(Object result, Class source) {
        if (contextImpl.isSuspended()) {
            ThreadState state = state();
            OperationSpan span = (OperationSpan)state.popSpan(this);
            if (span != null) {
                span.open(contextImpl);
                int kind = span.getSpanKind();
                BaseProbeEvent event = (BaseProbeEvent)contextImpl.createIndexedPayload(span, kind, null);
                String sql = span.takeSql();
                // A null result counts as zero rows.
                int count = result != null? ((Object[])result).length : 0;
                if (kind == 1)
                {
                    if (count == 0)
                    {
                        // don't report a span if we didn't get results
                        return;
                    }
                    // Replaces the empty text that beginTable gave repeat spans.
                    sql = count + " row" + (count == 1? "" : "s");
                }
                event.withDescriptor(contextImpl, sql);
                contextImpl.addChild(event);
                // close the span
                contextImpl.finishEvent(span);
                // The early return for zero rows on kind 1 spans skips these counter updates.
                totalTime.addAndGet(span.getTimeOfKind(KIND_FOUR));
                operationCount.addAndGet(span.getCount());
            }
        }
    }

    /**
     * Remembers a map-reduce job until it runs. The title is the table name and the text is the
     * Scan summary, for example "START_ROW, FILTER PrefixFilter". Unlike the other handlers it
     * checks neither isSuspended nor canStart, and registering the same job again replaces the
     * earlier entry.
     */
    public void registerJob(Class source, Object object, String title, Object configuration, Object job) {
        StringBuilder scanSpec = new StringBuilder();
        appendScanOptions(state(), configuration, scanSpec);
        String text = scanSpec.toString();
        pendingJobs.put(job, new PendingJob(title, text));
    }

    /**
     * Starts a kind 4 span for a job that registerJob recorded, found by the job object; unknown
     * jobs are ignored. The label is "[table] ", then the mapper simple name, then the reducer
     * simple name unless it is the base Reducer class, then the scan text, e.g. "[logs] MAPPER
     * 'LogMapper' ALL_ROWS". The entry is not removed, so another call with the same job builds
     * another span.
     */
    public void endJob(Class source, Object object) {
        if (contextImpl.isSuspended()) {
            PendingJob pending = pendingJobs.get(object);
            if (pending != null) {
                ThreadState state = state();
                if (state.canStart()) {
                    StringBuilder title = new StringBuilder();
                    appendTableName(pending.title, title);
                    Class mapperClass = state.readScanClass(object);
                    Class reducerClass = state.readReducerOf(object);
                    if (mapperClass != null) {
                        title.append("MAPPER '").append(mapperClass.getSimpleName()).append("' ");
                    }
                    if (reducerClass != null && !reducerClass.getName().equals("org.apache.hadoop.mapreduce.Reducer")) {
                        title.append("REDUCER '").append(reducerClass.getSimpleName()).append("' ");
                    }
                    title.append(pending.text);
                    String text = title.toString();
                    // Kind 4 is the Map-reduce category; name and text are the same composed
                    // label.
                    OperationSpan span = new OperationSpan(contextImpl, 4, text, text, metaData);
                    ErrorReporter.finishMetric(contextImpl, span);
                    state.lastSpan = span;
                }
            }
        }
    }

    /**
     * Closes whatever span is parked on this thread through endSpan.
     */
    public void endCall(Class source) {
        endSpan(null);
    }

    /**
     * Starts a kind 5 aggregation span for calls whose table argument is a byte array, decoded by
     * describeRegionOp, e.g. "[sales] SUM". A null table decodes to "<unknown>", and any other
     * argument type fails the byte array cast.
     */
    public void beginRegionOp(int operation, Class source, Object callRunner, Object table, Object object) {
        if (contextImpl.isSuspended()) {
            ThreadState state = state();
            if (state.canStart()) {
                String text = describeRegionOp((byte[])table, aggregationName(operation));
                OperationSpan span = new OperationSpan(contextImpl, 5, text, text, metaData);
                ErrorReporter.finishMetric(contextImpl, span);
                state.lastSpan = span;
            }
        }
    }

    public void endRegionOp(int operation, Class source) {
        endSpan(null);
    }

    /**
     * Same as beginRegionOp for calls that pass a Table object. The name comes from Table.getName
     * through toString, and a null name prints as "[null] MAX" because describeLabel concatenates
     * it directly.
     */
    public void beginRegionCall(int operation, Class source, Object callable, Object table, Object object) {
        if (contextImpl.isSuspended()) {
            ThreadState state = state();
            if (state.canStart()) {
                String text = describeLabel(state.readTableNameStringOf(table), aggregationName(operation));
                OperationSpan span = new OperationSpan(contextImpl, 5, text, text, metaData);
                ErrorReporter.finishMetric(contextImpl, span);
                state.lastSpan = span;
            }
        }
    }

    public void endRegionCall(int operation, Class source) {
        endSpan(null);
    }

    /**
     * Shared close path for spans that need no extra row data. It pops the parked span, opens it,
     * attaches a child event whose descriptor is the span's text, finishes the span and adds its
     * time and count to the counters. It returns true only when a span was finished. When
     * isSuspended is false or no span is parked, it returns false and changes nothing.
     */
    private boolean endSpan(ThreadState state) {
        if (contextImpl.isSuspended()) {
            if (state == null) {
                state = state();
            }
            OperationSpan span = (OperationSpan)state.popSpan(this);
            if (span != null) {
                span.open(contextImpl);
                BaseProbeEvent event = (BaseProbeEvent) contextImpl.createIndexedPayload(span, span.getSpanKind(), null);
                event.withDescriptor(contextImpl, span.takeSql());
                contextImpl.addChild(event);
                // close the span
                contextImpl.finishEvent(span);
                totalTime.addAndGet(span.getTimeOfKind(KIND_FOUR));
                operationCount.addAndGet(span.getCount());
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the beginTable label from the object's tableName field and its getScan result, e.g.
     * "[t] ALL_ROWS". It returns null for hbase:meta; a null table name still produces a label,
     * printed as "[null] ".
     */
    private String describeScan(ThreadState state, Object object) {
        Object tableName = state.readTableNameOf(object);
        String name = tableNameOf(tableName);
        if (META_TABLE_NAME.equals(name)) {
            return null;
        }
        Object scan = state.readScanOf(object);
        StringBuilder result = new StringBuilder();
        appendTableName(name, result);
        appendScanOptions(state, scan, result);
        return result.toString();
    }

    /**
     * Turns a table name value into text: byte arrays are decoded as UTF-8, other objects use
     * toString, and null stays null, which beginScan treats as no table.
     */
    private String tableNameOf(Object object) {
        String result = null;
        if (object instanceof byte[]) {
            result = decodeUtf8((byte[])object);
        } else if (object != null) {
            result = object.toString();
        }
        return result;
    }

    /**
     * Writes "[name] " with a trailing space so the operation text can follow directly.
     */
    private void appendTableName(String name, StringBuilder result) {
        result.append("[").append(name).append("] ");
    }

    /**
     * Appends a comma-separated list of option names for a Scan, not their values. TIME_RANGE
     * appears only when both stamps can be read and differ from the full range; START_ROW and
     * STOP_ROW only for non-empty rows; FILTER with its structure when a filter is set. With none
     * of these, the text is ALL_ROWS. Example: min stamp 100 and a PrefixFilter give "TIME_RANGE,
     * FILTER PrefixFilter".
     */
    private void appendScanOptions(ThreadState state, Object object, StringBuilder result) {
        boolean hasOption = false;
        Object timeRange = state.readTimeRangeOf(object);
        Long min = state.readMinStampOf(timeRange);
        Long max = state.readMaxStampOf(timeRange);
        if (min != null && max != null) {
            // A range from 0 to Long.MAX_VALUE counts as unrestricted and adds nothing.
            if (min.longValue() != 0 || max.longValue() != Long.MAX_VALUE) {
                appendSeparator(hasOption, result);
                result.append("TIME_RANGE");
                hasOption = true;
            }
        }
        byte[] start = state.readStartRowOf(object);
        if (start != null && start.length > 0) {
            appendSeparator(hasOption, result);
            result.append("START_ROW");
            hasOption = true;
        }
        byte[] stop = state.readStopRowOf(object);
        if (stop != null && stop.length > 0) {
            appendSeparator(hasOption, result);
            result.append("STOP_ROW");
            hasOption = true;
        }
        Object filter = state.readFilterOf(object);
        if (filter != null) {
            appendSeparator(hasOption, result);
            result.append("FILTER ");
            appendFilter(state, filter, result);
            hasOption = true;
        }
        if (!hasOption) {
            result.append("ALL_ROWS");
        }
    }

    /**
     * Adds ", " only when an earlier option was written, so the first option has no leading
     * separator.
     */
    private void appendSeparator(boolean haveItems, StringBuilder result) {
        if (haveItems) {
            result.append(", ");
        }
    }

    /**
     * Renders a filter tree as class simple names. A FilterList becomes a parenthesised list
     * joined by AND when its operator prints as MUST_PASS_ALL and by OR otherwise.
     * WhileMatchFilter and SkipFilter wrap their inner filter in braces, and any other filter is
     * just its simple name. Example: "(PrefixFilter AND SkipFilter {ValueFilter})".
     */
    private void appendFilter(ThreadState state, Object filter, StringBuilder result) {
        Class filterClass = filter.getClass();
        String name = filterClass.getName();
        if (name.equals("org.apache.hadoop.hbase.filter.FilterList")) {
            Object operator = state.readOperatorOf(filter);
            List filters = state.readFiltersOf(filter);
            // If the inner filter list cannot be read, nothing is written after "FILTER ".
            if (filters != null) {
                result.append('(');
                boolean first = true;
                Iterator itr = filters.iterator();
                while (itr.hasNext()) {
                    Object f = itr.next();
                    // Null entries are skipped without a joiner, and first is cleared only by an
                    // entry that is written, so no AND or OR appears before the first real filter.
                    if (f == null) {
                        continue;
                    } else if (first) {
                        first = false;
                    } else if (operator.toString().equals("MUST_PASS_ALL")) {
                        result.append(" AND ");
                    } else {
                        result.append(" OR ");
                    }
                    appendFilter(state, f, result);
                }
                result.append(')');
            }
        } else if (name.equals("org.apache.hadoop.hbase.filter.WhileMatchFilter")) {
            Object f = state.readWhileFilterOf(filter);
            appendWrappedFilter(state, filterClass, f, result);
        } else if (name.equals("org.apache.hadoop.hbase.filter.SkipFilter")) {
            Object f = state.readSkipFilterOf(filter);
            appendWrappedFilter(state, filterClass, f, result);
        } else {
            result.append(filterClass.getSimpleName());
        }
    }

    /**
     * Writes "Name {inner}"; when the inner filter is null, nothing is written for the wrapper at
     * all.
     */
    private void appendWrappedFilter(ThreadState state, Class<?> filterClass, Object f, StringBuilder result) {
        if (f != null) {
            result.append(filterClass.getSimpleName()).append(" {");
            appendFilter(state, f, result);
            result.append('}');
        }
    }

    /**
     * Prefixes an operation label with the cached table name from tableNameOfState, e.g. "[users]
     * GET".
     */
    private String describeOperation(ThreadState state, Object object, String name) {
        return "[" + tableNameOfState(state, object) + "] " + name;
    }

    /**
     * Decodes the table bytes, so a null array shows as "[<unknown>] ".
     */
    private String describeRegionOp(byte[] result, String name) {
        return "[" + decodeUtf8(result) + "] " + name;
    }

    private String describeLabel(String result, String operation) {
        return "[" + result + "] " + operation;
    }

    /**
     * Maps an OP_ code to its upper-case label; codes outside 0 to 4 give "<unknown>".
     */
    private String operationName(int kind) {
        String result;
        switch (kind) {
        case OP_EXISTS:
            result = "EXISTS";
            break;
        case OP_GET:
            result = "GET";
            break;
        case OP_DELETE:
            result = "DELETE";
            break;
        case OP_MUTATE:
            result = "MUTATE";
            break;
        case OP_APPEND:
            result = "APPEND";
            break;
        default:
            result = "<unknown>";
            break;
        }
        return result;
    }

    /**
     * Deletes, mutations and appends fall in category 3 (Modify); exists, get and any other code
     * fall in category 2 (Query).
     */
    private int operationCategory(int kind) {
        int result;
        switch (kind) {
        case OP_DELETE:
        case OP_MUTATE:
        case OP_APPEND:
            result = 3;
            break;
        default:
            result = 2;
            break;
        }
        return result;
    }

    /**
     * BATCH_GET and BATCH_DELETE reuse the single-row labels GET and DELETE; only the plain batch
     * call is labelled BATCH.
     */
    private String batchName(int kind) {
        String result;
        switch (kind) {
        case BATCH_BATCH:
            result = "BATCH";
            break;
        case BATCH_GET:
            result = operationName(OP_GET);
            break;
        case BATCH_DELETE:
            result = operationName(OP_DELETE);
            break;
        default:
            result = "<unknown>";
            break;
        }
        return result;
    }

    /**
     * Only list-based gets are category 2; batch, delete and unknown codes are category 3.
     */
    private int operationType(int kind) {
        int result;
        switch (kind) {
        case BATCH_BATCH:
        case BATCH_DELETE:
            result = 3;
            break;
        case BATCH_GET:
            result = 2;
            break;
        default:
            result = 3;
            break;
        }
        return result;
    }

    /**
     * Maps an AGG_ code to its label; unknown codes give "<unknown>".
     */
    private String aggregationName(int kind) {
        String result;
        switch (kind) {
        case AGG_MAX:
            result = "MAX";
            break;
        case AGG_MIN:
            result = "MIN";
            break;
        case AGG_ROW_COUNT:
            result = "ROW_COUNT";
            break;
        case AGG_SUM:
            result = "SUM";
            break;
        case AGG_AVG:
            result = "AVG";
            break;
        case AGG_STD:
            result = "STD";
            break;
        case AGG_MEDIAN:
            result = "MEDIAN";
            break;
        default:
            result = "<unknown>";
            break;
        }
        return result;
    }

    /**
     * Returns a new builder holding text plus the list size and a noun: 1 gives "1 operation" and
     * 3 gives "3 operations". 0 also takes the singular form, because only counts above 1 are
     * plural.
     */
    private StringBuilder appendOperationCount(String text, List operations) {
        StringBuilder result = new StringBuilder(text);
        int count = operations.size();
        result.append(' ').append(count);
        if (count > 1) {
            result.append(" operations");
        } else {
            result.append(" operation");
        }
        return result;
    }

    /**
     * Caches the decoded table name per object on this thread, so the reflective getTableName call
     * and the UTF-8 decode happen once per table object. A null from getTableName is cached as
     * "<unknown>" and not read again.
     */
    private String tableNameOfState(ThreadState state, Object object) {
        Map map = state.tableNameMap();
        String result = (String)map.get(object);
        if (result == null) {
            result = decodeUtf8(state.readTableNameBytesOf(object));
            map.put(object, result);
        }
        return result;
    }

    /**
     * Decodes bytes as UTF-8, and null gives "<unknown>". Every Java platform must support UTF-8,
     * so the "<error>" branch is not expected to run.
     */
    private String decodeUtf8(byte[] bytes) {
        String result;
        if (bytes != null) {
            try {
                result = new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                result = "<error>";
            }
        } else {
            result = "<unknown>";
        }
        return result;
    }

    /**
     * A Metric that also carries the category kind (0 to 5) and the descriptor text. Its label is
     * the probe's prefix for that kind followed by name.
     */
    protected static class OperationSpan extends Metric {

        private int kind;
        private String sql;

        public OperationSpan(ProbeContext context, int kind, String name, String sql, ProbeDescriptor probeDescriptor) {
            super(context, probeDescriptor.getMeta().labelPrefix(kind) + name);
            this.kind = kind;
            this.sql = sql;
        }

        /**
         * Category used for payload creation and for the row-count rules in endScanRows, separate
         * from the fixed getKind value.
         */
        private int getSpanKind() {
            return kind;
        }

        @Override
        public int getKind() {
            // This is a fixed value for all spans of this probe. The real category is kept in the
            // kind field and read through getSpanKind.
            return -37;
        }

        /**
         * Returns the text and clears it, so a second call returns null; each end path calls it
         * once while building the child event.
         */
        public String takeSql() {
            try {
                return sql;
            } finally {
                sql  = null;
            }
        }
    }

    /**
     * Holds what registerJob learned until endJob: the table name as title and the scan summary as
     * text.
     */
    private static class PendingJob {

        private String title;
        private String text;

        private PendingJob(String title, String text) {
            super();
            this.title = title;
            this.text = text;
        }
    }

    /**
     * Reflective reads of HBase and map-reduce client objects. Each Method or Field starts as the
     * unset sentinel. Every read passes the current handle, the receiver's class and the member
     * name to a resolve call, stores the result back in the same field for the next call, and then
     * invokes it with the caller's force flag. ThreadState obtains instances through newAccessor.
     */
    static class ReflectionAccessor extends ReflectiveLookup {

        Method writeBufferMethod = unsetMethod;
        Method tableNameBytesMethod = unsetMethod;
        Field tableNameField = unsetField;
        Method scanMethod = unsetMethod;
        Method filterMethod = unsetMethod;
        Method timeRangeMethod = unsetMethod;
        Field minStampField = unsetField;
        Field maxStampField = unsetField;
        Method startRowMethod = unsetMethod;
        Method stopRowMethod = unsetMethod;
        Method filtersMethod = unsetMethod;
        Method operatorMethod = unsetMethod;
        /**
         * WhileMatchFilter and SkipFilter each have their own getFilter handle, separate from the
         * Scan's filterMethod, so a handle resolved on one class is not used on another.
         */
        Method whileFilterMethod = unsetMethod;
        Method skipFilterMethod = unsetMethod;
        Method mapperClassMethod = unsetMethod;
        Method reducerClassMethod = unsetMethod;
        // getName() as declared on org.apache.hadoop.hbase.client.Table
        Method tableNameStringMethod = unsetMethod;
        Method getTableMethod = unsetMethod;
        Method getScannerScanMethod = unsetMethod;
        Field cacheField = unsetField;

        /**
         * The write buffer comes from getWriteBuffer and is cast to List, so any other return type
         * fails the cast.
         */
        private List readWriteBuffer(boolean force, Object object) {
            writeBufferMethod = resolveDeclaredMethod(writeBufferMethod, object.getClass(), "getWriteBuffer");
            return (List)invokeMethod(force, writeBufferMethod, object);
        }

        public Class readMapperClass(boolean force, Object object) {
            mapperClassMethod = resolveDeclaredMethod(mapperClassMethod, object.getClass(), "getMapperClass");
            return (Class)invokeMethod(force, mapperClassMethod, object);
        }

        public Class readReducerClass(boolean force, Object object) {
            reducerClassMethod = resolveDeclaredMethod(reducerClassMethod, object.getClass(), "getReducerClass");
            return (Class)invokeMethod(force, reducerClassMethod, object);
        }

        public Object readTableName(boolean force, Object object) {
            // tableName is read as a field rather than through a getter, and it may hold a byte
            // array or another object; tableNameOf handles both.
            tableNameField = resolveField(tableNameField, object.getClass(), "tableName");
            return getFieldValue(force, tableNameField, object);
        }

        public Object readScan(boolean force, Object object) {
            scanMethod = resolveDeclaredMethod(scanMethod, object.getClass(), "getScan");
            return invokeMethod(force, scanMethod, object);
        }

        public Object readTimeRange(boolean force, Object object) {
            timeRangeMethod = resolveDeclaredMethod(timeRangeMethod, object.getClass(), "getTimeRange");
            return invokeMethod(force, timeRangeMethod, object);
        }

        /**
         * minStamp and maxStamp are fields of the time range object, read as Long. A null from
         * either read makes appendScanOptions leave out TIME_RANGE.
         */
        public Long readMinStamp(boolean force, Object object) {
            minStampField = resolveField(minStampField, object.getClass(), "minStamp");
            return (Long)getFieldValue(force, minStampField, object);
        }

        public Long readMaxStamp(boolean force, Object object) {
            maxStampField = resolveField(maxStampField, object.getClass(), "maxStamp");
            return (Long)getFieldValue(force, maxStampField, object);
        }

        public byte[] readStartRow(boolean force, Object object) {
            startRowMethod = resolveDeclaredMethod(startRowMethod, object.getClass(), "getStartRow");
            return (byte[])invokeMethod(force, startRowMethod, object);
        }

        public byte[] readStopRow(boolean force, Object object) {
            stopRowMethod = resolveDeclaredMethod(stopRowMethod, object.getClass(), "getStopRow");
            return (byte[])invokeMethod(force, stopRowMethod, object);
        }

        public Object readFilter(boolean force, Object object) {
            filterMethod = resolveDeclaredMethod(filterMethod, object.getClass(), "getFilter");
            return invokeMethod(force, filterMethod, object);
        }

        public List readFilters(boolean force, Object object) {
            filtersMethod = resolveDeclaredMethod(filtersMethod, object.getClass(), "getFilters");
            return (List)invokeMethod(force, filtersMethod, object);
        }

        public Object readOperator(boolean force, Object object) {
            operatorMethod = resolveDeclaredMethod(operatorMethod, object.getClass(), "getOperator");
            return invokeMethod(force, operatorMethod, object);
        }

        public Object readWhileFilter(boolean force, Object object) {
            whileFilterMethod = resolveDeclaredMethod(whileFilterMethod, object.getClass(), "getFilter");
            return invokeMethod(force, whileFilterMethod, object);
        }

        public Object readSkipFilter(boolean force, Object object) {
            skipFilterMethod = resolveDeclaredMethod(skipFilterMethod, object.getClass(), "getFilter");
            return invokeMethod(force, skipFilterMethod, object);
        }

        public byte[] readTableNameBytes(boolean force, Object object) {
            tableNameBytesMethod = resolveDeclaredMethod(tableNameBytesMethod, object.getClass(), "getTableName");
            return (byte[])invokeMethod(force, tableNameBytesMethod, object);
        }

        /**
         * Resolves getName as declared on the Table interface and converts the result with
         * toString; null stays null.
         */
        public String readTableNameString(boolean force, Object object) {
            tableNameStringMethod = resolveMethodOfClass(tableNameStringMethod, object.getClass(), "org.apache.hadoop.hbase.client.Table", "getName");
            Object result = invokeMethod(force, tableNameStringMethod, object);
            return result == null ? null : result.toString();
        }

        public Object readTable(boolean force, Object object) {
            // The scanner reads name ClientScanner when resolving getTable, getScan and the cache
            // field.
            getTableMethod = resolveMethodOfClass(getTableMethod, object.getClass(), CLIENT_SCANNER_CLASS, "getTable");
            return invokeMethod(force, getTableMethod, object);
        }

        public Object readScanFromScanner(boolean force, Object object) {
            getScannerScanMethod = resolveMethodOfClass(getScannerScanMethod, object.getClass(), CLIENT_SCANNER_CLASS, "getScan");
            return invokeMethod(force, getScannerScanMethod, object);
        }

        /**
         * cache is read as a raw field; endScan counts its entries when it is a Collection.
         */
        public Object readCache(boolean force, Object object) {
            cacheField = resolveFieldOfClass(cacheField, object.getClass(), CLIENT_SCANNER_CLASS, "cache");
            return getFieldValue(force, cacheField, object);
        }
    }

    /**
     * Per-thread state. The base class supplies lastSpan, canStart and accessorFor; this subclass
     * adds the writing flag, two weak-keyed name caches and try-then-retry wrappers around each
     * ReflectionAccessor read.
     */
    private static class ThreadState extends BaseInterceptor.ThreadState<ReflectionAccessor> {

        private Map<Object, String> objectNames;
        private Map<Object, String> tableNames;

        /**
         * True from the start of a PUT span until endBatch closes it.
         */
        boolean writing;

        private ThreadState(BaseInterceptor interceptor) {
            super(interceptor);
        }

        /**
         * Hands out the span begun on this thread once; afterwards a new span may start.
         */
        Span popSpan(BaseInterceptor owner) {
            // Clearing lastSpan lets canStart-guarded begin handlers start a new span on this
            // thread.
            Span span = lastSpan;
            lastSpan = null;
            return span;
        }

        @Override
        protected ReflectionAccessor newAccessor() {
            return new ReflectionAccessor();
        }

        /**
         * Created on first use. WeakHashMap keys let an entry go once its object is no longer
         * referenced elsewhere, and since only this thread touches the map, it needs no locking.
         */
        public Map<Object, String> objectNameMap() {
            if (objectNames == null) {
                objectNames = new WeakHashMap<Object, String>();
            }
            return objectNames;
        }

        public Map<Object, String> tableNameMap() {
            if (tableNames == null) {
                tableNames = new WeakHashMap<Object, String>();
            }
            return tableNames;
        }

        /**
         * Every read below follows this pattern. It first uses an accessor fetched with false and
         * force false; if that throws IllegalArgumentException, it repeats once with true for
         * both, and a second failure propagates to the caller.
         */
        private List readWriteBufferOf(Object object) {
            try {
                return accessorFor(object, false).readWriteBuffer(false, object);
            } catch (IllegalArgumentException e) {
                return accessorFor(object, true).readWriteBuffer(true, object);
            }
        }

        /**
         * Returns the result of getMapperClass; endJob uses it for the MAPPER part of the label.
         */
        public Class readScanClass(Object object) {
            try {
                return accessorFor(object, false).readMapperClass(false, object);
            } catch (IllegalArgumentException e) {
                return accessorFor(object, true).readMapperClass(true, object);
            }
        }

        public Class readReducerOf(Object object) {
            try {
                return accessorFor(object, false).readReducerClass(false, object);
            } catch (IllegalArgumentException e) {
                return accessorFor(object, true).readReducerClass(true, object);
            }
        }

        public Object readTableNameOf(Object object) {
            try {
                return accessorFor(object, false).readTableName(false, object);
            } catch (IllegalArgumentException e) {
                return accessorFor(object, true).readTableName(true, object);
            }
        }

        public Object readScanOf(Object object) {
            try {
                return accessorFor(object, false).readScan(false, object);
            } catch (IllegalArgumentException e) {
                return accessorFor(object, true).readScan(true, object);
            }
        }

        public Object readTimeRangeOf(Object object) {
            try {
                return accessorFor(object, false).readTimeRange(false, object);
            } catch (IllegalArgumentException e) {
                return accessorFor(object, true).readTimeRange(true, object);
            }
        }

        public Long readMinStampOf(Object object) {
            try {
                return accessorFor(object, false).readMinStamp(false, object);
            } catch (IllegalArgumentException e) {
                return accessorFor(object, true).readMinStamp(true, object);
            }
        }

        public Long readMaxStampOf(Object object) {
            try {
                return accessorFor(object, false).readMaxStamp(false, object);
            } catch (IllegalArgumentException e) {
                return accessorFor(object, true).readMaxStamp(true, object);
            }
        }

        public byte[] readStartRowOf(Object object) {
            try {
                return accessorFor(object, false).readStartRow(false, object);
            } catch (IllegalArgumentException e) {
                return accessorFor(object, true).readStartRow(true, object);
            }
        }

        public byte[] readStopRowOf(Object object) {
            try {
                return accessorFor(object, false).readStopRow(false, object);
            } catch (IllegalArgumentException e) {
                return accessorFor(object, true).readStopRow(true, object);
            }
        }

        public Object readFilterOf(Object object) {
            try {
                return accessorFor(object, false).readFilter(false, object);
            } catch (IllegalArgumentException e) {
                return accessorFor(object, true).readFilter(true, object);
            }
        }

        public List readFiltersOf(Object object) {
            try {
                return accessorFor(object, false).readFilters(false, object);
            } catch (IllegalArgumentException e) {
                return accessorFor(object, true).readFilters(true, object);
            }
        }

        public Object readOperatorOf(Object object) {
            try {
                return accessorFor(object, false).readOperator(false, object);
            } catch (IllegalArgumentException e) {
                return accessorFor(object, true).readOperator(true, object);
            }
        }

        public Object readWhileFilterOf(Object object) {
            try {
                return accessorFor(object, false).readWhileFilter(false, object);
            } catch (IllegalArgumentException e) {
                return accessorFor(object, true).readWhileFilter(true, object);
            }
        }

        public Object readSkipFilterOf(Object object) {
            try {
                return accessorFor(object, false).readSkipFilter(false, object);
            } catch (IllegalArgumentException e) {
                return accessorFor(object, true).readSkipFilter(true, object);
            }
        }

        public byte[] readTableNameBytesOf(Object object) {
            try {
                return accessorFor(object, false).readTableNameBytes(false, object);
            } catch (IllegalArgumentException e) {
                return accessorFor(object, true).readTableNameBytes(true, object);
            }
        }

        public String readTableNameStringOf(Object object) {
            try {
                return accessorFor(object, false).readTableNameString(false, object);
            } catch (IllegalArgumentException e) {
                return accessorFor(object, true).readTableNameString(true, object);
            }
        }

        public Object readTableOf(Object object) {
            try {
                return accessorFor(object, false).readTable(false, object);
            } catch (IllegalArgumentException e) {
                return accessorFor(object, true).readTable(true, object);
            }
        }

        public Object readScanFromScannerOf(Object object) {
            try {
                return accessorFor(object, false).readScanFromScanner(false, object);
            } catch (IllegalArgumentException e) {
                return accessorFor(object, true).readScanFromScanner(true, object);
            }
        }

        public Object readCacheOf(Object object) {
            try {
                return accessorFor(object, false).readCache(false, object);
            } catch (IllegalArgumentException e) {
                return accessorFor(object, true).readCache(true, object);
            }
        }
    }
}
