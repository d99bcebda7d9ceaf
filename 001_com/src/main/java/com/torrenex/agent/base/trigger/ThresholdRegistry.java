package com.torrenex.agent.base.trigger;

import com.torrenex.agent.base.trigger.xml.ConfigNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Registry for thresholds
 */
public class ThresholdRegistry {
	private static List<ThresholdTrigger> cpuThresholds = new ArrayList<ThresholdTrigger>();
	private static List<ThresholdTrigger> heapThresholds = new ArrayList<ThresholdTrigger>();
	private static boolean cpuWarned = false;
	private static boolean heapWarned = false;

	/**
	 * Clears all thresholds.
	 */
	public synchronized static void clearAll() {
		cpuThresholds.clear();
		heapThresholds.clear();
	}

	/**
	 * Registers a threshold
	 * 
	 * @param threshold
	 *            A ThresholdTrigger instance.
	 * @param cpu
	 *            If <code>true</code>, this is a CPU threshold, otherwise it is
	 *            a heap.
	 * @return The threshold.
	 */
	public synchronized static ThresholdTrigger registerThreshold(ThresholdTrigger threshold,
			boolean cpu) {
		(cpu ? cpuThresholds : heapThresholds).add(threshold);
		return threshold;
	}

	/**
	 * Creates a threshold for a configuration node.
	 * 
	 * @param elem The configuration node.
	 * @return The new threshold, or <code>null</code> if the node type is
	 *         invalid.
	 * @throws IOException
	 */
	public static ThresholdTrigger createThreshold(ConfigNode elem) throws IOException {
		// Creates and registers a new trigger; a node of any other type is neither created nor
		// registered.
		ThresholdTrigger result;
		String type = elem.getName();
		if (type.equals("cpuThreshold")) { //$NON-NLS-1$
			result = ThresholdRegistry.registerThreshold(new ThresholdTrigger(elem), true);
		} else if (type.equals("heapThreshold")) { //$NON-NLS-1$
			result = ThresholdRegistry.registerThreshold(new ThresholdTrigger(elem), false);
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Checks the thresholds.
	 * 
	 * @param heapUsed
	 *            The amount of heap used.
	 * @param cpuLoad
	 *            The current CPU load.
	 */
	public synchronized static void checkThresholds(int heapUsed, int cpuLoad) {
		long now = System.currentTimeMillis();
		if (cpuLoad == -1) {
			if (!cpuWarned && cpuThresholds.size() > 0) {
				cpuWarned = true;
				System.err.println("ZendeNo> *******************************************************************"); //$NON-NLS-1$
				if ((System.getProperty("java.vendor").startsWith("Sun") //$NON-NLS-1$ //$NON-NLS-2$
						|| System.getProperty("java.vendor").startsWith("Oracle")) //$NON-NLS-1$ //$NON-NLS-2$
						&& System.getProperty("java.version").compareTo("1.5") >= 0) { //$NON-NLS-1$ //$NON-NLS-2$
					System.err.println("ZendeNo> WARNING: CPU threshold triggers are not available."); //$NON-NLS-1$
				} else {
					System.err.println("ZendeNo> WARNING: CPU threshold triggers are only available on Oracle JVMs"); //$NON-NLS-1$
				}
				System.err.println("ZendeNo> *******************************************************************"); //$NON-NLS-1$
			}
		} else {
			for (ThresholdTrigger threshold : cpuThresholds) {
				// Triggers are sampled while the registry lock is held; their actions run on
				// separate threads.
				threshold.onSample(cpuLoad, now);
			}
		}

		if (heapUsed == -1) {
			if (!heapWarned && heapThresholds.size() > 0) {
				heapWarned = true;
				System.err.println("ZendeNo> *******************************************************************"); //$NON-NLS-1$
				System.err.println("ZendeNo> WARNING: Heap threshold triggers are not available."); //$NON-NLS-1$
				System.err.println("ZendeNo> *******************************************************************"); //$NON-NLS-1$
			}
		} else {
			for (ThresholdTrigger threshold : heapThresholds) {
				threshold.onSample(heapUsed, now);
			}
		}
	}
}
