package com.torrenex.agent.base.system;

import com.torrenex.agent.base.system.measurement.SystemMeasurement;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Samples the system telemetry: the CPU load of the machine (id 7) and of this process (id 8),
 * in percent with two decimals, where the VM offers them (com.sun.management); the extended set
 * adds the number of loaded classes (id 1).
 */
public class MeasurementSampler {
	public static final int LOADED_CLASSES = 1;
	public static final int SYSTEM_CPU = 7;
	public static final int PROCESS_CPU = 8;

	private final List<SystemMeasurement> measurements = new ArrayList<SystemMeasurement>();

	/**
	 * Whether the extended measurements are sampled too.
	 */
	protected boolean isExtended() {
		return true;
	}

	/**
	 * Builds the measurement list; call once after construction.
	 */
	public MeasurementSampler init() {
		final OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		Method systemLoad = loadMethod(os, "getSystemCpuLoad");
		Method processLoad = loadMethod(os, "getProcessCpuLoad");
		if (systemLoad != null) {
			measurements.add(new CpuLoad(SYSTEM_CPU, "System CPU load", os, systemLoad));
		}
		if (processLoad != null) {
			measurements.add(new CpuLoad(PROCESS_CPU, "Process CPU load", os, processLoad));
		}
		if (isExtended()) {
			final ClassLoadingMXBean classLoading = ManagementFactory.getClassLoadingMXBean();
			measurements.add(new SystemMeasurement(LOADED_CLASSES, "Loaded classes") {
				@Override
				public long sample() {
					return classLoading.getLoadedClassCount();
				}
			});
		}
		return this;
	}

	private static Method loadMethod(OperatingSystemMXBean os, String name) {
		try {
			Class<?> type = Class.forName("com.sun.management.OperatingSystemMXBean");
			return type.isInstance(os) ? type.getMethod(name) : null;
		} catch (Throwable t) {
			return null;
		}
	}

	public List<SystemMeasurement> getMeasurements() {
		return measurements;
	}

	/**
	 * Reads every measurement, in the order of getMeasurements.
	 * @param force unused: all measurements are read fresh on each call
	 */
	public long[] sample(boolean force) {
		long[] values = new long[measurements.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = measurements.get(i).sample();
		}
		return values;
	}

	private static class CpuLoad extends SystemMeasurement {
		private final Object bean;
		private final Method load;

		CpuLoad(int id, String name, Object bean, Method load) {
			super(id, name);
			this.bean = bean;
			this.load = load;
		}

		/**
		 * The load in hundredths of a percent (0.5 gives 5000); a negative load means not known.
		 */
		@Override
		public long sample() {
			try {
				double value = ((Number) load.invoke(bean)).doubleValue();
				return value < 0 ? Long.MIN_VALUE : Math.round(value * 10000);
			} catch (Throwable t) {
				return Long.MIN_VALUE;
			}
		}
	}
}
