/*
 * Counters grow in onTraceEnd and are read and reset together in fillTelemetryData, so each sample
 * covers the traces that ended since the previous one; stopping recording also zeroes them. A
 * trace is created per CassandraContext, finished as soon as it is registered, and on end emitted
 * as an event carrying its statement text.
 */
package com.torrenex.agent.base.cassandra;

import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.event.BaseProbeEvent;
import com.torrenex.agent.base.flags.TelemetryFiller;
import com.torrenex.agent.base.interception.BaseContext;
import com.torrenex.agent.base.metrics.Metric;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The Cassandra probe of the profiler (builtin.CassandraProbe): statement traces as events, and
 * per sample the statement count and the average of value 4 of the traces as telemetry.
 */
public class FileIoTelemetry extends CassandraInterceptor implements TelemetryFiller {

	private AtomicLong invocationCount = new AtomicLong();
	private AtomicLong totalBytes = new AtomicLong();

	public FileIoTelemetry() {
		super(true);
	}

	/**
	 * Writes the count to slot 0 and the average to slot 1. Four traces with a total of 100 give 4
	 * and 25; with no invocations, slot 1 gets Long.MIN_VALUE instead of a division by zero.
	 */
	public void fillTelemetryData(BaseContext session, long[] longData) {
		final long invocations = this.invocationCount.getAndSet(0L);
		final long total = this.totalBytes.getAndSet(0L);
		longData[0] = invocations;
		if (invocations > 0) {
			longData[1] = total / invocations;
		} else {
			longData[1] = Long.MIN_VALUE;
		}
	}

	@Override
	public void setRecording(boolean recording, boolean flag, boolean reapplyingAfterTransform) {
		super.setRecording(recording, flag, reapplyingAfterTransform);
		if (!recording) {
			this.invocationCount.set(0L);
			this.totalBytes.set(0L);
		}
	}

	@Override
	protected QueryTrace createTrace(CassandraContext probe, int mode, String controllerKey) {
		// Stores the new trace in the context's trace field before returning it.
		QueryTrace entry = new QueryTrace(contextImpl, mode, controllerKey, metaData);
		probe.trace = entry;
		return entry;
	}

	@Override
	protected void registerTrace(CassandraContext probe, QueryTrace entry) {
		contextImpl.finishEvent(entry);
	}

	@Override
	protected void onTraceEnd(CassandraContext probe, QueryTrace entry) {
		final BaseProbeEvent event = (BaseProbeEvent) contextImpl.createIndexedPayload(entry, entry.getKind(), null);
		event.withArguments(new Object[] { entry.takeStatementText() });
		contextImpl.addChild(event);

		// Value index 4 is added to the running total as a long.
		totalBytes.addAndGet(entry.getTimeOfKind(4));
		// Adds the trace's own count rather than 1, so one trace may add several invocations.
		invocationCount.addAndGet(entry.getCount());
	}
}
