package com.torrenex.agent.base.telemetry;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Samples the memory pools and the heap through java.lang.management, and the process CPU load
 * where the VM offers the process CPU time (com.sun.management.OperatingSystemMXBean).
 */
class MemoryUsageSampler implements SamplingThread.Sampler {
	/** Reading type of a heap pool; non-heap pools have type 1. */
	static final int TYPE_HEAP = 0;
	static final int TYPE_NON_HEAP = 1;

	private final List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
	private final OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
	private final Method processCpuTime = findProcessCpuTime(os);
	private final int processors = Runtime.getRuntime().availableProcessors();

	private long heapUsed = -1;
	private int cpuLoad = -1;
	private long lastCpuTime = -1;
	private long lastNanos;
	private long[] lastValues;

	private static Method findProcessCpuTime(OperatingSystemMXBean os) {
		try {
			Class<?> type = Class.forName("com.sun.management.OperatingSystemMXBean");
			if (type.isInstance(os)) {
				return type.getMethod("getProcessCpuTime");
			}
		} catch (Throwable t) {
			// not offered by this VM: the CPU load stays -1
		}
		return null;
	}

	/**
	 * Returns the used bytes of each pool, in the order of getReadings. Without force the values
	 * of the last sample are returned if there was one.
	 */
	public long[] sample(boolean force) {
		if (!force && lastValues != null) {
			return lastValues;
		}
		long[] values = new long[pools.size()];
		for (int i = 0; i < values.length; i++) {
			MemoryUsage usage = pools.get(i).getUsage();
			values[i] = usage == null ? -1 : usage.getUsed();
		}
		heapUsed = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
		sampleCpu();
		lastValues = values;
		return values;
	}

	private void sampleCpu() {
		if (processCpuTime == null) {
			return;
		}
		try {
			long cpuTime = ((Number) processCpuTime.invoke(os)).longValue();
			long now = System.nanoTime();
			if (lastCpuTime >= 0 && now > lastNanos && cpuTime >= 0) {
				long load = (cpuTime - lastCpuTime) * 100 / ((now - lastNanos) * processors);
				cpuLoad = (int) Math.max(0, Math.min(100, load));
			}
			lastCpuTime = cpuTime;
			lastNanos = now;
		} catch (Throwable t) {
			cpuLoad = -1;
		}
	}

	/**
	 * The process CPU load in percent of all processors since the previous sample, or -1 if it
	 * is not known.
	 */
	public int getCpuLoad() {
		return cpuLoad;
	}

	public long getHeapUsed() {
		return heapUsed;
	}

	/**
	 * One reading per memory pool: its name, TYPE_HEAP or TYPE_NON_HEAP, and its maximum size
	 * (-1 if undefined).
	 */
	public List<SamplingThread.Reading> getReadings() {
		List<SamplingThread.Reading> readings = new ArrayList<SamplingThread.Reading>(pools.size());
		for (MemoryPoolMXBean pool : pools) {
			MemoryUsage usage = pool.getUsage();
			readings.add(new SamplingThread.Reading(pool.getName(),
					pool.getType() == MemoryType.HEAP ? TYPE_HEAP : TYPE_NON_HEAP, usage == null ? -1 : usage.getMax()));
		}
		return readings;
	}

	public void reset() {
		lastCpuTime = -1;
		cpuLoad = -1;
		lastValues = null;
	}
}
