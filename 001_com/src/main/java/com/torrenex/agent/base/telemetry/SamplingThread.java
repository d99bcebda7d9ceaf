package com.torrenex.agent.base.telemetry;

import com.torrenex.agent.base.NativeLoader;
import com.torrenex.agent.base.callback.LongMeasurer;
import com.torrenex.agent.base.config.ConfigKeys;
import com.torrenex.agent.base.config.SessionLoader;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.mbean.MBeanRegistry;
import com.torrenex.agent.base.mbean.ValueConverter;
import com.torrenex.agent.base.stream.PointerDataInputStream;
import com.torrenex.agent.base.trigger.ThresholdRegistry;
import com.torrenex.agent.base.trigger.xml.ConfigNode;
import com.torrenex.agent.base.util.AgentFlags;
import com.torrenex.agent.base.util.ServerRegistry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.management.ObjectName;

/**
 * Thread that samples memory and custom telemetries once a second.
 */
public class SamplingThread extends Thread {

	public static interface Sampler {
		/**
		 * Samples the current values.
		 * @param force whether to force a new sample
		 * @return an array of values
		 */
		long[] sample(boolean force);
		/**
		 * Returns the CPU load passed on together with the heap percentage.
		 * @return the CPU load
		 */
		int getCpuLoad();
		/**
		 * The overall measured heap consumption.
		 * @return the heap size
		 */
		long getHeapUsed();
		/**
		 * The list of readings to register.
		 * @return the readings
		 */
		List<Reading> getReadings();
		/**
		 * Resets the sampler.
		 */
		void reset();
	}

	/**
	 * Sampler used when java.lang.management is not available.
	 */
	private static class NoopSampler implements Sampler {

		/**
		 * Shared empty array, returned on every call.
		 */
		private static final long[] EMPTY_VALUES = new long[0];

		public int getCpuLoad() {
			// -1 stands for "not known" in both getters.
			return -1;
		}

		public long getHeapUsed() {
			return -1;
		}

		public long[] sample(boolean force) {
			return EMPTY_VALUES;
		}

		public List<Reading> getReadings() {
			return Collections.emptyList();
		}

		public void reset() {
			// nothing
		}

	}

	public static class Reading {

		/**
		 * These fields are package-private and are read directly by registerMemoryPools.
		 */
		String name;
		int type;
		long value;

		public Reading(String name, int type, long value) {
			this.name = name;
			this.type = type;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		/**
		 * Returns the type.
		 * @return the type
		 */
		public int getType() {
			return type;
		}

		/**
		 * Returns the value.
		 * @return the value
		 */
		public long getValue() {
			return value;
		}

	}

	private static native long a(long totalMemory, long freeMemory, long[] values, long[] mbeanValues, long[] scriptValues, Object[] reports);

	/**
	 * Registers names with the native library.
	 * @param firstNames the names to register
	 * @param firstTypes the types of the names
	 * @param firstValues the values of the names
	 * @param maxHeap the maximum heap size, or -1 if not known
	 * @param type the registration type
	 */
	private static native void a(String[] firstNames, int[] firstTypes, long[] firstValues,
			long maxHeap, int type);

	static native long a();

	static native long b();

	private static Sampler createSampler() {
		try {
			// Any Throwable, such as NoClassDefFoundError, falls back to the no-op sampler.
			// Sampling then continues without memory values.
			Class.forName("java.lang.management.MemoryUsage");
			return new MemoryUsageSampler();
		} catch (Throwable ex) {
			return new NoopSampler();
		}
	}

	/**
	 * Scales a telemetry number to long.
	 * @param number the number
	 * @param defaultPrecision the factor applied to non-BigDecimal numbers
	 * @param decimals the number of digits the decimal point of a BigDecimal
	 *        is moved to the right
	 * @return the converted number
	 */
	public static long scale(Number number, int defaultPrecision, int decimals) {
		long measured;
		// The floating path truncates toward zero and saturates at the long range. The integer
		// path multiplies in long arithmetic and wraps on overflow. For example, 1.239 gives 123,
		// and 5 gives 500 with precision 100.
		if (number instanceof Double || number instanceof Float) {
			measured = (long) (number.doubleValue() * defaultPrecision);
		} else if (number instanceof BigDecimal) {
			// Moving the point two places turns 1.239 into 123.9, and longValue drops the fraction
			// to give 123. defaultPrecision is not applied here.
			measured = ((BigDecimal) number).movePointRight(decimals).
					longValue();
		} else {
			measured = number.longValue() * defaultPrecision;
		}
		return measured;
	}

	/**
	 * A single sampler is shared by every SamplingThread instance.
	 */
	private static final Sampler sampler = createSampler();

	/** Whether the memory pools still have to be registered. */
	private static boolean firstRun = true;

	/**
	 * Each list is also its own lock. Replacing, sampling and collecting all synchronize on it.
	 */
	private static final List<MBeanTelemetry> mbeanTelemetries = new ArrayList<MBeanTelemetry>();
	private static final List<ScriptTelemetry> scriptTelemetries = new ArrayList<ScriptTelemetry>();

	public static long getHeapUsed() {
		return sampler.getHeapUsed();
	}

	public static long getSampleCount() {
		return sampler.getCpuLoad();
	}

	public SamplingThread(String name) {
		super(name);
		// As a daemon, the thread never keeps the JVM alive.
		setDaemon(true);
		setPriority(Thread.MAX_PRIORITY);
	}

	@Override
	public void run() {
		// The 2000 ms default delay applies only when the native library is not loaded, delays are
		// allowed and a JBoss process is detected. The system property overrides it.
		int millies = Integer.getInteger("zendeno.sampleDelay", !NativeLoader.loaded && AgentFlags.isDelayAllowed() && isJBoss() ? 2000 : 0);
		if (millies > 0) {
			try {
				Thread.sleep(millies);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// firstRun is static, so memory pools are registered only once even if the thread is
		// started again.
		if (firstRun) {
			firstRun = false;
			registerMemoryPools();
		}
		sampler.reset();
		Runtime runtime = Runtime.getRuntime();
		int backoff = 1;
		while (true) {
			try {
				long[] values = sampler.sample(true);
				long totalMemory = runtime.totalMemory();
				long freeMemory = runtime.freeMemory();
				int heapPercent = -1;
				long maxHeap = runtime.maxMemory();
				if (maxHeap != Long.MAX_VALUE) {
					// For example, total 512 MB, free 128 MB and max 1024 MB give 384*100/1024 =
					// 37. An unlimited heap (Long.MAX_VALUE) keeps -1.
					heapPercent = (int) (((totalMemory - freeMemory) * 100) / maxHeap);
				}
				long sampled = a(totalMemory, freeMemory, values,
						mbeanValues(), scriptValues(), collectReports());
				ThresholdRegistry.checkThresholds(heapPercent, sampler.getCpuLoad());
				synchronized (ErrorReporter.getSession().dataBuffer) {
					// A return of -1 is not passed to the error reporter.
					if (sampled != -1) {
						ErrorReporter.onSample(sampled);
					}
				}
			} catch (Throwable t) {
				// After a failed iteration the loop sleeps a second and retries, so no exception
				// ends the thread.
				try {
					Thread.sleep(1000l);
					backoff = ServerRegistry.nextBackoff(backoff);
					continue;
				} catch (Throwable tt) {
					// ignore
					continue;
				}
			}
			try {
				Thread.sleep(1000l);
				backoff = ServerRegistry.nextBackoff(backoff);
			} catch (Throwable t) {
				// ignore
			}
		}
	}

	private static boolean isJBoss() {
		String command = System.getProperty("sun.java.command", "");
		return command.toLowerCase().contains("jboss") ||
				System.getProperty("jboss.modules.system.pkgs") != null ||
				System.getProperty("org.jboss.boot.log.file") != null;
	}

	private static long maxHeap() {
		long lMaxHeap = Runtime.getRuntime().maxMemory();
		// Long.MAX_VALUE means there is no heap limit. It is passed on as -1.
		if (lMaxHeap == Long.MAX_VALUE) {
			lMaxHeap = -1;
		}
		return lMaxHeap;
	}

	/**
	 * Samples all mbean telemetries that were set up by the user.
	 * @return the measured values
	 */
	private long[] mbeanValues() {
		return sampleAll(mbeanTelemetries);
	}

	/**
	 * Samples all script telemetries that were set up by the user.
	 * @return the measured values
	 */
	private long[] scriptValues() {
		return sampleAll(scriptTelemetries);
	}

	/**
	 * Sample all telemetries in the list. If the input list is empty, null
	 * is returned.
	 * @param telemetries the telemetries to sample
	 * @return the measured values, possibly <i>null</i>
	 */
	private static long[] sampleAll(List<? extends CustomTelemetry> telemetries) {
		// The lock is held while sampling, so a concurrent list replacement waits. Values come in
		// list order, which is the same order used for the keys in registerTelemetries.
		synchronized (telemetries) {
			if (telemetries.isEmpty()) {
				// null rather than an empty array signals that no telemetries of this kind exist.
				return null;
			}
			long[] result = new long[telemetries.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = telemetries.get(i).sample();
			}
			return result;
		}
	}

	/**
	 * Collects telemetry reports of all telemetries. An array is only returned if
	 * there is actually something to report.
	 * @return array with telemetry keys, status and stack traces
	 */
	static Object[] collectReports() {
		List<TelemetryReport> reports = null;
		// Script reports come first, then mbean reports. Each collect() marks its report as
		// delivered, so a dropped result is not resent until the status changes again.
		synchronized (scriptTelemetries) {
			for (int i = 0; i < scriptTelemetries.size(); i++) {
				reports = scriptTelemetries.get(i).collect(reports);
			}
		}
		synchronized (mbeanTelemetries) {
			for (int i = 0; i < mbeanTelemetries.size(); i++) {
				reports = mbeanTelemetries.get(i).collect(reports);
			}
		}
		// null is returned when no status changed since the last call.
		if (reports == null || reports.isEmpty()) {
			return null;
		}
		String[] telemetryNames = new String[reports.size()];
		int[] statusArray = new int[reports.size()];
		String[] stackTraces = new String[reports.size()];
		for (int i = 0; i < reports.size(); i++) {
			TelemetryReport report = reports.get(i);
			telemetryNames[i] = report.getKey();
			statusArray[i] = report.getStatus().count();
			stackTraces[i] = report.getStackTrace();
		}
		// The three arrays are parallel, and index i describes the same telemetry in each.
		return new Object[] { telemetryNames, statusArray, stackTraces };
	}

	/**
	 * Marks all telemetries changed so that their current error state is
	 * reported on the next loop.
	 */
	static void resetTelemetries() {
		synchronized (scriptTelemetries) {
			for (ScriptTelemetry telemetry : scriptTelemetries) {
				telemetry.markChanged();
			}
		}
		synchronized (mbeanTelemetries) {
			for (MBeanTelemetry telemetry : mbeanTelemetries) {
				telemetry.markChanged();
			}
		}
	}

	private void registerMemoryPools() {
		List<Reading> readings = sampler.getReadings();
		// If the sampler has no readings, as with the no-op sampler, nothing is registered.
		if (readings.size() > 0) {
			String[] names = new String[readings.size()];
			int[] types = new int[readings.size()];
			long[] values = new long[readings.size()];
			for (int i = 0; i < readings.size(); i++) {
				Reading reading = readings.get(i);
				names[i] = reading.name;
				types[i] = reading.type;
				values[i] = reading.value;
			}
			a(names, types, values, maxHeap(), 0);
		}
	}

	/**
	 * Loads the config from its element tree representation.
	 * @param config the config
	 */
	public static void loadFromNode(ConfigNode config) {
		try {
			ConfigNode ts = ConfigKeys.findChildElement(config,
					"customTelemetries");
			if (null != ts) {
				Vector children = ts
						.getChildren();
				loadFromTree(children);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private static void loadFromTree(Vector children) throws IOException {
		List<MBeanTelemetry> newMBeanTelemetries = new ArrayList<MBeanTelemetry>();
		List<ScriptTelemetry> newScriptTelemetries = new ArrayList<ScriptTelemetry>();
		for (int i = 0; i < children.size(); i++) {
			ConfigNode telemetry = (ConfigNode) children.get(i);
			String telemetryName = telemetry.getAttribute("name", "");
			// Telemetries without a name are skipped along with all their lines. Lines may have an
			// empty name, and lines of an unknown type are ignored.
			if (telemetryName.length() > 0) {
				Vector lines = telemetry.getChildren();
				for (int j = 0; j < lines.size(); j++) {
					ConfigNode line = (ConfigNode) lines.get(j);
					String lineName = line.getAttribute("name", "");
					if (line.getName().equals("scriptLine")) {						
						String scriptClassName = ConfigKeys
								.getEnabledCompiledClassName(line, "script");
						if (null != scriptClassName && scriptClassName.length() > 0) {
							try {
								LongMeasurer script = (LongMeasurer) SessionLoader
										.instantiateClass(scriptClassName,
												ClassLoader.getSystemClassLoader());
								newScriptTelemetries.add(new ScriptTelemetry(telemetryName,
										lineName, script));
							} catch (Throwable t) {
								System.err.println(
									"ZendeNo> could not load telemetry script class");
								t.printStackTrace();
							}
						}
					} else if (MBeanRegistry.supported && line.getName().equals("mbeanLine")) {
						String beanName = line.getAttribute("beanName", "");
						String attributePath = line.getAttribute("attributePath", "");
						if (beanName.length() > 0 && attributePath.length() > 0) {
							try {
								String[] attributePathParts = ValueConverter.splitAttributePath(attributePath);
								newMBeanTelemetries.add(new MBeanTelemetry(telemetryName, lineName,
										ObjectName.getInstance(beanName), attributePathParts));
							} catch (Throwable t) {
								System.err.println(
									"ZendeNo> could not add mbean telemetry");
								t.printStackTrace();
							}
						}
					}
				}
			}
		}
		// Both lists are always replaced, even with empty ones, so telemetries removed from the
		// config stop being sampled.
		setMBeanTelemetries(newMBeanTelemetries);
		setScriptTelemetries(newScriptTelemetries);
	}

	/**
	 * Sets up the mbean telemetries from an item list.
	 * @param telemetries the config object for the mbean telemetries
	 */
	public static void loadFromConfig(ItemList telemetries) {
		List<MBeanTelemetry> newTelemetries = new ArrayList<MBeanTelemetry>();
		for (ItemList.Item item : telemetries.getItems()) {
			// The key is the telemetry name, the label is the object name and the value is the
			// attribute path. The category becomes the line name and may be empty.
			if (item.getKey().length() > 0
					&& item.getLabel().length() > 0
					&& item.getValue().length() > 0) {
				try {
					String[] attributePathParts = ValueConverter.splitAttributePath(item.getValue());
					newTelemetries.add(new MBeanTelemetry(item.getKey(), item.getCategory(), 
						ObjectName.getInstance(item.getLabel()), 
						attributePathParts ));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Only the mbean list is replaced. Script telemetries are left untouched.
		setMBeanTelemetries(newTelemetries);
	}

	/**
	 * Updates the mbean telemetry list.
	 * @param newTelemetries the new list
	 */
	private static void setMBeanTelemetries(List<MBeanTelemetry> newTelemetries) {
		synchronized (mbeanTelemetries) {
			// Clearing, filling and registering happen under one lock, so sampling never sees a
			// list that differs from the registered keys.
			mbeanTelemetries.clear();
			mbeanTelemetries.addAll(newTelemetries);
			registerTelemetries(newTelemetries, 11);
		}
	}

	/**
	 * Registers all telemetries of the list with the native library.
	 * @param telemetries list of telemetries to register
	 * @param type 11 for mbean telemetries or 12 for script telemetries
	 */
	private static void registerTelemetries(List<? extends CustomTelemetry> telemetries, int type) {
		String[] names = new String[telemetries.size()];
		int[] types = new int[telemetries.size()];
		long[] values = new long[telemetries.size()];
		for (int i = 0; i < telemetries.size(); i++) {
			names[i] = telemetries.get(i).getKey();
			types[i] = type;
			// -1 is passed as the value for every custom telemetry.
			values[i] = -1;
		}
		a(names, types, values, maxHeap(), type);
	}

	/**
	 * Updates the script telemetry list.
	 * @param newScriptTelemetries the new list
	 */
	static void setScriptTelemetries(List<ScriptTelemetry> newScriptTelemetries) {
		synchronized (scriptTelemetries) {
			scriptTelemetries.clear();
			scriptTelemetries.addAll(newScriptTelemetries);
			registerTelemetries(newScriptTelemetries, 12);
		}
	}

	/**
	 * Reads a script list from the given data.
	 * @param classDefinition the serialized data
	 * @return always <i>null</i>
	 * @throws IOException if the data cannot be read
	 */
	static byte[] scanClass(byte[] classDefinition) throws IOException {
		ScriptList scriptList = new ScriptList();
		scriptList.read(new PointerDataInputStream(new ByteArrayInputStream(
				classDefinition)), 64);
		return null;
	}

	/**
	 * Reads an item list from the given data and sets up the mbean telemetries
	 * from it if mbeans are supported.
	 * @param classDefinition the serialized data
	 * @return always <i>null</i>
	 * @throws IOException if the data cannot be read
	 */
	static byte[] scanClassForTelemetries(byte[] classDefinition) throws IOException {
		// When mbeans are not supported, the data is not parsed at all.
		if (!MBeanRegistry.supported) {
			return null;
		}
		ItemList itemList = new ItemList();
		itemList.read(new PointerDataInputStream(new ByteArrayInputStream(
				classDefinition)), 64);		
		loadFromConfig(itemList);
		return null;
	}

}
