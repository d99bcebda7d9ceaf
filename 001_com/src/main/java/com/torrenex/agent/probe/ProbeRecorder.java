/*
 * Connects a probe's interceptor to metrics collection. Recorded metrics go to a MetricsContext,
 * the given one or else the current thread's, whenever recording or profiling is on. For a
 * read-only descriptor with indexed slots, completeSpan adds to per-column counters and fillValues
 * drains them, together with the probe's own telemetry values, into a row of values. Probes that
 * track open objects hand span completion and value lookups to the owner's data recorder, while
 * all others get a single shared untracked node. The recording and profiling flags start on only
 * for statement, Mongo, Cassandra and URL-connection interceptors and can be changed through the
 * setters.
 */
package com.torrenex.agent.probe;

import com.torrenex.agent.CallTreeRegistry;
import com.torrenex.agent.AgentConstants;
import com.torrenex.agent.base.AgentBridge;
import com.torrenex.agent.base.interception.MetaDataAware;
import com.torrenex.agent.base.flags.ClassRegistry;
import com.torrenex.agent.base.flags.MetricHandle;
import com.torrenex.agent.base.flags.OpenEventCreatorProvider;
import com.torrenex.agent.base.flags.TelemetryFiller;
import com.torrenex.agent.base.calltree.ColumnDescriptor;
import com.torrenex.agent.base.calltree.ControlObject;
import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.event.DurationEvent;
import com.torrenex.agent.base.cassandra.CassandraInterceptor;
import com.torrenex.agent.base.cassandra.MongoInterceptor;
import com.torrenex.agent.base.cassandra.StatementInterceptor;
import com.torrenex.agent.base.apachehttp.HttpUrlConnectionTracker;
import com.torrenex.agent.base.hook.jpa.query.StatementRecorder;
import com.torrenex.agent.base.interception2.AbstractRecorder;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.util.log.LogCategory2;
import com.torrenex.agent.trace.MetricsContext;
import com.torrenex.agent.util.LogFacade;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

public class ProbeRecorder extends AbstractRecorder
{
    /**
     * Returned from both lookupValue methods for every object when the probe does not track open
     * objects.
     */
    private ControlObject untrackedNode = new ControlObject();
    private boolean telemetry = false;
    private long telemetryValues[];
    private AtomicLongArray counts, totals, durations;

    private boolean recording;
    private boolean profiling;

    public ProbeRecorder(MetaDataAware data, ProbeDescriptor pd, int probeId, ProbeContext context)
    {
        super(data, pd, context);
        
        // These interceptor types start with both flags on and have recording switched on in their
        // own handle; every other probe starts with both flags off until setRecording or
        // setProfiling is called.
        if (data instanceof StatementInterceptor || data instanceof StatementRecorder || data instanceof MongoInterceptor || data instanceof CassandraInterceptor || data instanceof HttpUrlConnectionTracker)
        {
        	recording = true;
        	profiling = true;
            ((MetricHandle)data).setRecording(true, false, false);
            
        }

        // The counters exist only for a read-only descriptor with at least one indexed slot, and
        // are sized by getNextIndex so that every column index below it has a slot. telemetry
        // gates completeSpan and fillValues, so without it neither of them touches these arrays.
        if (pd != null && pd.getReadOnly() && pd.getNextIndex() > 0)
        {
            // One slot per descriptor value, created only when the data can fill or aggregate
            // them; fillValues reads these slots for COLUMN columns.
            if (pd.getValueCount() > 0 && (data instanceof TelemetryFiller || data instanceof Aggregator))
            {
                telemetryValues = new long[pd.getValueCount()];
            }
            counts = new AtomicLongArray(pd.getNextIndex());
            durations = new AtomicLongArray(pd.getNextIndex());
            totals = new AtomicLongArray(pd.getNextIndex());
             telemetry = true;
        }
    }

    @Override
    public void completeSpan(DurationEvent event, int phase)
    {
        if (probe instanceof OpenEventCreatorProvider)
        {
            // opening and closing a file (kinds 1 and 2) start and end its node in the data recorder
            owner.getDataRecorder().completeSpan(event, phase);
        }
        if (telemetry && recording)
        {
            final int eventType = event.getType();
            // Event types from 10 upward select the argument-cache entry at type minus 10, so type
            // 12 reads entry 2; lower types and missing entries add nothing.
            if (eventType >= 10 && argumentCache != null)
            {
                final ColumnDescriptor[] columns = argumentCache.get(eventType - 10);
                if (columns != null)
                {
                    for (ColumnDescriptor column : columns)
                    {
                        if (column.getType() == ColumnDescriptor.PROBE_TYPE_INDEXED_A)
                        {
                            // INDEXED_A columns count one per event.
                            counts.incrementAndGet(column.getIndex());
                        }
                        else if (column.getType() == ColumnDescriptor.PROBE_TYPE_INDEXED_B)
                        {
                            // INDEXED_B columns sum the event's throughput.
                            totals.addAndGet(column.getIndex(), event.getThroughput());
                        }
                        else if (column.getType() == ColumnDescriptor.PROBE_TYPE_INDEXED_C)
                        {
                            // INDEXED_C columns keep both a count and a duration sum so that
                            // fillValues can report their average.
                            counts.incrementAndGet(column.getIndex());
                            durations.addAndGet(column.getIndex(), event.getDuration());
                        }
                    }
                }
            }
        }
    }

    /**
     * @param values
     *            the array to fill
     * @param aggregated
     *            the aggregated values handed to an Aggregator probe
     */
    public void fillValues(long[] values, long[] aggregated)
    {
        // Fills nothing unless the counters exist and recording is on; otherwise values is left as
        // the caller passed it.
        if (telemetry && recording)
        {
            if (telemetryValues != null)
            {
                // The probe refreshes telemetryValues first, by aggregation or by filling, so the
                // COLUMN values read below are current.
                if (probe instanceof Aggregator)
                {
                    ((Aggregator)probe).aggregate(aggregated, telemetryValues);
                }
                else
                {
                    ((TelemetryFiller)probe).fillTelemetryData(owner, telemetryValues);
                }
            }
            // i moves through telemetryValues only on COLUMN columns, so the k-th COLUMN column in
            // list order gets the k-th value.
            int i = 0;
            final List<ColumnDescriptor> columns = metaData.getColumns();
            for (int position = 0; position < columns.size(); position++)
            {
                final ColumnDescriptor column = columns.get(position);
                // Columns with index -1 have no slot in values or in the counters and are skipped.
                if (column.getIndex() > -1)
                {
                    switch (column.getType())
                    {
                        case ColumnDescriptor.PROBE_TYPE_COLUMN:
                            values[column.getIndex()] = telemetryValues[i++];
                            break;
                        case ColumnDescriptor.PROBE_TYPE_LABEL:
                            // Long.MIN_VALUE marks a slot that carries no number.
                            values[column.getIndex()] = Long.MIN_VALUE;
                            break;
                        case ColumnDescriptor.PROBE_TYPE_INDEXED_A:
                            // getAndSet to 0 drains the counter, so each call reports only the
                            // events since the previous call.
                            values[column.getIndex()] = counts.getAndSet(column.getIndex(), 0);
                            break;
                        case ColumnDescriptor.PROBE_TYPE_INDEXED_B:
                            values[column.getIndex()] = totals.getAndSet(column.getIndex(), 0);
                            break;
                        case ColumnDescriptor.PROBE_TYPE_INDEXED_C:
                            final long c = counts.getAndSet(column.getIndex(), 0);
                            final long d = durations.getAndSet(column.getIndex(), 0);
                            // Reports the mean duration: 3 events totalling 900 give 300; with no
                            // events Long.MIN_VALUE is written instead of dividing by zero.
                            if (c > 0)
                            {
                                values[column.getIndex()] = d / c;
                            }
                            else
                            {
                                values[column.getIndex()] = Long.MIN_VALUE;
                            }
                            break;
                        default:
                            values[column.getIndex()] = 0;
                    }
                }
            }
        }
    }

	@Override
	public void recordEvent(AgentBridge state, Metric m)
	{
		recordPayloadWithLabel(state, m, null, null);
	}
	
	public void recordPayload(AgentBridge state, Metric m, MetricsContext.Aggregator callback)
	{
		recordPayloadWithLabel(state, m, null, callback);
	}

	/**
	 * Read once when the class is initialized, so later changes to the log level have no effect;
	 * payloadCounter exists only when this flag is on and is touched only under it.
	 */
	private static final boolean probesEnabled = LogFacade.isEnabled(LogCategory2.PROBES, 20);
	
	private static final AtomicLong payloadCounter = probesEnabled ? new AtomicLong() : null;
	
	public void recordPayloadWithLabel(AgentBridge state, Metric m, String label, MetricsContext.Aggregator callback)
	{
		if (probesEnabled)
		{
			long sc = payloadCounter.incrementAndGet();
			LogFacade.log(LogCategory2.PROBES, 20, true, "PAYLOAD " + sc + ": " + m.getName() + " [" + label + "]" + ", " + recording);  
		}
		// Forwards when either flag is on and passes both to the collector.
		if (recording || profiling)	
			toCollector(state).recordProbe(m,recording,profiling,label,callback);
	}
	
	@Override
	public ControlObject lookupValue(AgentBridge state, Object obj, boolean updateBase, boolean returnLast, boolean makeLast)
	{
		// A probe that tracks open objects (the file probe: files, streams, channels) finds them in its context's
		// data recorder, as the native start does; their nodes carry the names its payloads take.
		if (probe instanceof OpenEventCreatorProvider)
			return owner.getDataRecorder().lookupValue(state, obj, updateBase, returnLast, makeLast);
		return untrackedNode;
	}

	private MetricsContext toCollector(AgentBridge state)
    {
        // A state that is no MetricsContext (null, or the native side's ThreadContext) falls back to
        // the current thread's context.
        return state instanceof MetricsContext ? (MetricsContext)state : CallTreeRegistry.getInstance().getThreadContext();
    }

	@Override
	public ControlObject lookupValue(Object obj, Object planId, boolean updateBase, boolean returnLast)
	{
		if (probe instanceof OpenEventCreatorProvider)
			return owner.getDataRecorder().lookupValue(obj, planId, updateBase, returnLast);
		return untrackedNode;
	}

	@Override
	public boolean isEnabled()
	{
		return isActive(CallTreeRegistry.getInstance().getThreadContext());
	}

	public boolean isActive(MetricsContext current)
	{
		// && binds tighter than ||, so recording alone is enough, while profiling counts only when
		// the context has open overdue samples; current is dereferenced only when recording is off
		// and profiling is on.
		return recording || profiling && current.hasOpenOverdueSamples();
	}

	@Override
	public boolean isRecording()
	{
		// Both report false whatever the recording and profiling fields hold; those fields are
		// read through isActive and the record methods instead.
		return false;
	}

	@Override
	public boolean isProfiling()
	{
		return false;
	}

	@Override
	public AgentBridge getState()
	{
		return CallTreeRegistry.getInstance().getThreadContext();
	}

	private static final ClassRegistry noOpListener = new ClassRegistry()
	{
		@Override public void recordClass(Class clazz, String name, int op) {}

		@Override public void recordClass(Class clazz, int op) {}
	};

	@Override
	public ClassRegistry getStatistics()
	{
		// A shared listener that discards every class record.
		return noOpListener;
	}

	@Override
	public void fail(Throwable t) throws Throwable
	{
		// The error is logged and not rethrown.
		AgentConstants.logError(t);
	}

	@Override
	public Object resolveValue(Object value)
	{
		return value;
	}
	
	@Override
	public void startEvent(Metric m)
	{
		// Turns an earlier nanoTime stamp, such as removeEvent stores, into elapsed microseconds:
		// a stamp of 5,000,000 ns and a current time of 7,500,000 ns give 2500.
		m.setRealTime((System.nanoTime() - m.getRealTime()) / 1000L);
	}
	
	@Override
	public void removeEvent(Metric m)
	{
		// The same nanoTime reading goes into real time and timestamp, and the hit count is set to
		// Integer.MAX_VALUE.
		long time = System.nanoTime();
		m.setRealTime(time);
		m.setTimestamp(time);
		m.setHitCount(Integer.MAX_VALUE);
	}
	
	public void recordStats(AgentBridge state, Metric m, MetricsContext.Aggregator callback)
    {
        // Only the recording flag is passed here; profiling does not affect this path.
        toCollector(state).recordPayload(m, recording, callback);
    }

    @Override
    public void registerEvent(Metric m)
    {
        // A null state makes toCollector use the current thread's context.
        recordStats(null, m, null);
    }

    @Override
    public void finishEvent(Metric m)
    {
        // finishEvent and updateEvent both only restamp the metric through removeEvent.
        removeEvent(m);
    }

    @Override
    public void updateEvent(Metric m)
    {
        removeEvent(m);
    }

    @Override
    public boolean isSuspended()
    {
        return true;
    }

    @Override
    public boolean isCompleted()
    {
        return false;
    }

    @Override
    public void addEvent(Metric metric)
    {

    }

    @Override
    public void discardValue(Object value)
    {
    }

	public void setRecording(boolean recording) 
	{
		this.recording = recording;
	}

	public void setProfiling(boolean profiling) 
	{
		this.profiling = profiling;
	}

}
