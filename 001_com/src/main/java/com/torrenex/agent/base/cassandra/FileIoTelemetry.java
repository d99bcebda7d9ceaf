package com.torrenex.agent.base.cassandra;

import com.torrenex.agent.base.ProbeKey;
import com.torrenex.agent.base.api.model.interception.ProbeEntry;
import com.torrenex.agent.base.api.model.interception.TelemetrySession;
import com.torrenex.agent.base.flags.TelemetryProvider;
import com.torrenex.agent.base.event.BaseProbeEvent;

import java.util.concurrent.atomic.AtomicLong;

public class FileIoTelemetry extends CallProbe implements TelemetryProvider {

	private AtomicLong invocationCount = new AtomicLong();
	private AtomicLong totalBytes = new AtomicLong();

	public FileIoTelemetry() {
		super(true);
	}

	/**
	 * Reads and resets both counters each call. The average is total divided by invocations, e.g.
	 * 3 calls and 3000 bytes give 1000. With no calls, Long.MIN_VALUE stands in as "no value".
	 */
	public void fillTelemetryData(TelemetrySession session, long[] longData) {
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
		// Stopping recording zeroes the counters, so stale totals never reach the next session.
		if (!recording) {
			this.invocationCount.set(0L);
			this.totalBytes.set(0L);
		}
	}

	@Override
	protected Entry createEntry(Invocation probe, int mode, String controllerKey) {
		Entry entry = new Entry(contextImpl, mode, controllerKey, metaData);
		probe.entry = entry;
		return entry;
	}

	@Override
	protected void onEnter(Invocation probe, Entry entry) {
		contextImpl.register(probe.key, entry);
	}

	@Override
	protected void onExit(Invocation probe, Entry entry) {
		final BaseProbeEvent event = (BaseProbeEvent) contextImpl.createEvent((ProbeKey) null, (ProbeEntry) entry, entry.getKind(),
				(Object) null);
		event.fill(contextImpl, entry.getData());
		contextImpl.publishEvent(event);

		// Value index 4 is cast to int before adding, so a very large value wraps around.
		totalBytes.addAndGet((int) entry.getValue(4));
		invocationCount.addAndGet(entry.getCount());
	}
}
