/*
 * Samples system measurements and the suspended probes' values once a second on a daemon thread,
 * and serializes everything gathered since the last call when a telemetry result is written. The
 * loop in run and writeTelemetry share rawValues and latestValues under the instance monitor, and
 * share probeData under its own monitor, so sampling and writing can overlap without mixing a
 * half-filled sample into the output. writeTelemetry emits a fixed sequence of blocks: records
 * each led by true and ended by false, then fixed longs, then the probe blocks and messages the
 * same way. TelemetrySnapshot.read expects exactly this order.
 */
package com.torrenex.agent.telemetry;

import com.torrenex.agent.CallTreeRegistry;
import com.torrenex.agent.AgentConstants;
import com.torrenex.agent.base.interception2.AbstractRecorder;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.mbean.MBeanRegistry;
import com.torrenex.agent.base.support.InstrumentationState;
import com.torrenex.agent.base.system.MeasurementSampler;
import com.torrenex.agent.base.system.measurement.SystemMeasurement;
import com.torrenex.agent.base.util.log.LogCategory2;
import com.torrenex.agent.config.base.LogCategory;
import com.torrenex.agent.config.telemetry.MBeanLineConfig;
import com.torrenex.agent.config.telemetry.MBeanTelemetryConfig;
import com.torrenex.agent.config.telemetry.TelemetrySettings;
import com.torrenex.agent.probe.ProbeRecorder;
import com.torrenex.agent.result.LogMessage;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolVersion;
import com.torrenex.annotation.MetricDef;
import com.torrenex.agent.callee.TorrenexProbeCallee;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.GuardedBy;

public class TelemetryCollector extends Thread {
	private static TelemetryCollector instance;

	/**
	 * Keyed by the name the CustomTelemetry reports, so registering a second method under the same
	 * name replaces the first.
	 */
	private final Map<String, CustomTelemetry> methodProbes = Collections.synchronizedMap(new HashMap());

	/**
	 * Replaced wholesale by configure and never mutated in place, so a writer iterating it keeps a
	 * consistent set.
	 */
	private volatile Set<MBeanLine> mbeanLines = new HashSet();

	@GuardedBy("probeNameToData")
	private final Map probeData = new HashMap();

	@GuardedBy("messages")
	private final List pendingMessages = new ArrayList();

	@GuardedBy("this")
	private SamplingData rawValues = new SamplingData(2, null);

	@GuardedBy("this")
	private long[] latestValues;

	@GuardedBy("this")
	private MeasurementSampler threadMetrics = new MeasurementSampler() {
		@Override
		protected boolean isExtended() {
			return false;
		}
	}.init();

	private ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

	private volatile boolean stopped;

	private TelemetryCollector() {
		super(AgentConstants.threadGroup, "_torrenex_telemetry");
		setDaemon(true);
	}

	/**
	 * Lazily creates and starts the single collector thread; the synchronized modifier keeps two
	 * first callers from starting two threads.
	 */
	public static synchronized TelemetryCollector getInstance() {
		if (instance == null) {
			instance = new TelemetryCollector();
			instance.start();
		}
		return instance;
	}

	@Override
	public void run() {
		// The flag is only checked here, so after shutdown the loop ends within about one sleep
		// period.
		while (!stopped) {
			synchronized (this) {
				latestValues = threadMetrics.sample(false);
				for (int index = 0; index < latestValues.length; index++) {
					int id = threadMetrics.getMeasurements().get(index).getId();
					// measurements 7 and 8 are averaged separately from the other system values
					if (id == 7) {
						rawValues.currentValues[0] = latestValues[index];
					} else if (id == 8) {
						rawValues.currentValues[1] = latestValues[index];
					}
				}

				// Called once per one-second pass, so the averages taken at write time cover
				// however many seconds passed since the previous write.
				rawValues.accumulate();
			}
			// Stats are fetched and reset once per pass and shared by every probe's fillValues
			// call below.
			long[] stats = CallTreeRegistry.getInstance().getAndResetStats();
			synchronized (probeData) {
				for (ProbeContext context : TorrenexProbeCallee.getProbeContexts()) {
					if (context.getMetaData() != null && context.getState() != InstrumentationState.DISABLED) {
						AbstractRecorder recorder = context.getRecorder();
						if (context.isSuspended() && recorder instanceof ProbeRecorder) {
							int count = context.getMetaData().getValueCount();
							if (count > 0) {
								SamplingData data = (SamplingData) probeData.get(context.getName());
								// A changed value count, for example from 3 to 5, discards the old
								// accumulator, since its arrays no longer line up with the new
								// columns.
								if (data == null || data.currentValues.length != count) {
									data = new SamplingData(count, context.getMetaData().getColumns());
									probeData.put(context.getName(), data);
								}
								// Any slot that fillValues leaves untouched reads Long.MIN_VALUE,
								// not the previous second's value.
								Arrays.fill(data.currentValues, Long.MIN_VALUE);
								try {
									((ProbeRecorder) recorder).fillValues(data.currentValues, stats);
								} catch (Throwable t) {
									t.printStackTrace();
								}
								data.accumulate();
							}
						} else {
							// A probe that is no longer suspended, or whose recorder is not a
							// ProbeRecorder, loses its entry, so no stale averages are written for
							// it; disabled contexts and those without metadata keep theirs.
							probeData.remove(context.getName());
						}
					}
				}
			}
			try {
				sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void writeTelemetry(ProtocolContext context, DataOutputStream stream) throws IOException {
		synchronized (this) {
			if (latestValues != null) {
				for (int index = 0; index < latestValues.length; index++) {
					SystemMeasurement measurement = threadMetrics.getMeasurements().get(index);
					int id = measurement.getId();
					// Ids 7 and 8 are skipped here because they are written later as the two
					// averaged longs.
					if (id != 7 && id != 8) {
						stream.writeBoolean(true);
						stream.writeInt(measurement.getId());
						stream.writeUTF(measurement.getName());
						stream.writeLong(latestValues[index]);
						if (context.supports(ProtocolVersion.V2)) {
							// From V2 on, each record carries an extra trailing boolean, written
							// as false here.
							stream.writeBoolean(false);
						}
					}
				}
			}
		}
		if (!methodProbes.isEmpty()) {
			// Copies the values first, so the loop does not walk the synchronized map's live view
			// while registerMethod adds entries.
			Object[] telemetries = methodProbes.values().toArray();
			for (Object item : telemetries) {
				((CustomTelemetry) item).write(context, stream);
			}
		}
		if (context.supports(ProtocolVersion.V2)) {
			for (MBeanLine line : mbeanLines) {
				line.write(context, stream);
			}
		}
		// Ends the block of boolean-prefixed records; the reader collects them as AdditionalData.
		stream.writeBoolean(false);
		Runtime runtime = Runtime.getRuntime();
		stream.writeLong(runtime.totalMemory());
		stream.writeLong(runtime.freeMemory());
		if (context.supports(ProtocolVersion.V6)) {
			stream.writeLong(runtime.maxMemory());
		}
		long[] systemAverages;
		synchronized (this) {
			// Taken under the instance monitor so run cannot accumulate into rawValues halfway
			// through.
			systemAverages = rawValues.takeAverages();
		}
		// The reader stores these two averages as system and process CPU time, in that order.
		stream.writeLong(systemAverages[0]);
		stream.writeLong(systemAverages[1]);
		stream.writeLong(threadBean.getThreadCount());
		synchronized (probeData) {
			for (Map.Entry entry : (Set<Map.Entry>) probeData.entrySet()) {
				// For a probe with three columns this writes true, the name, 3, and then three
				// longs.
				stream.writeBoolean(true);
				stream.writeUTF((String) entry.getKey());
				long[] averages = ((SamplingData) entry.getValue()).takeAverages();
				stream.writeInt(averages.length);
				long[] values = averages;
				for (long value : values) {
					stream.writeLong(value);
				}
			}
		}
		stream.writeBoolean(false);
		synchronized (pendingMessages) {
			for (LogMessage message : (Iterable<LogMessage>) pendingMessages) {
				stream.writeBoolean(true);
				message.write(context, stream);
			}
			// Messages are sent once: the list is cleared under the same lock it was read under,
			// so one queued by addMessage during the write is not lost.
			pendingMessages.clear();
		}
		stream.writeBoolean(false);
	}

	public void shutdown() {
		stopped = true;
	}

	public void registerMethod(Method method, MetricDef def) {
		CustomTelemetry telemetry = new CustomTelemetry(method, def);
		methodProbes.put(telemetry.getName(), telemetry);
	}

	/**
	 * The new set is built off to the side and published through the volatile field in one step,
	 * so writers see either the old set or the new one. Lines that fail to construct are logged
	 * and skipped. The MBean servers there are, the platform server created if need be, are
	 * registered for the lines to find their MBeans.
	 */
	public void configure(TelemetrySettings settings) {
		MBeanRegistry.initPlatformServer();
		MBeanRegistry.registerAllServers();
		Set set = new HashSet();
		for (MBeanTelemetryConfig config : settings.getMbeanTelemetries()) {
			for (MBeanLineConfig lineConfig : config.getLines()) {
				try {
					set.add(new MBeanLine(config.getName(), lineConfig));
				} catch (Throwable t) {
					com.torrenex.agent.util.LogFacade.log(LogCategory2.MBEAN, 0, true, t);
				}
			}
		}
		mbeanLines = set;
	}

	public void addMessage(String text, LogCategory category, boolean critical) {
		synchronized (pendingMessages) {
			pendingMessages.add(new LogMessage(text, category, critical));
		}
	}
}
