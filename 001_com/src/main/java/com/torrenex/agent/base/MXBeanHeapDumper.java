/*
 * Chooses how to write a heap dump. It tries the platform diagnostic MXBean first (the OpenJ9 or
 * HotSpot interface, found by reflection), then the native dumper when java.lang.management is
 * unavailable, then the superclass. supportsHprofDump does the lookup once and caches the outcome
 * in the instance fields. dumpHprof calls it first and branches on those fields. Both methods are
 * synchronized, so the lookup and the dump see consistent field values.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.util.AgentFlags;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.Collection;

public class MXBeanHeapDumper extends HotSpotHeapDumper {

	private static final String DIAGNOSTIC_BEAN_NAME;

	static {
		// Fixed once when the class loads; it is the suffix that the interface name must end with.
		if (AgentFlags.isOpenJ9()) {
			DIAGNOSTIC_BEAN_NAME = "OpenJ9DiagnosticsMXBean";
		} else {
			DIAGNOSTIC_BEAN_NAME = "HotSpotDiagnosticMXBean";
		}
	}
	private Class<?> diagnosticBeanClass;
	private Method platformMXBeanMethod;
	private boolean lookupAttempted;
	private boolean useNativeFallback;

	@Override
	public synchronized boolean supportsHprofDump() {
		// Only the first call searches. Later calls, including those from dumpHprof, go straight
		// to the combined check below.
		if (!lookupAttempted) {
			lookupAttempted = true;
			try {
				Class<?> managementClass;
				try {
					managementClass = ManagementFactory.class;
				} catch (Throwable t) {
					// java.lang.management is not available, use the native heap dump
					useNativeFallback = HeapDumper.isSupported();
					return useNativeFallback;
				}
				platformMXBeanMethod = managementClass.getMethod("getPlatformMXBean", Class.class);
				Collection<Class<?>> ifaces = (Collection<Class<?>>) managementClass
						.getMethod("getPlatformManagementInterfaces").invoke(null);
				for (Class<?> iface : ifaces) {
					// The match is by name suffix, and the first matching interface in iteration
					// order wins.
					if (iface.getName().endsWith(DIAGNOSTIC_BEAN_NAME)) {
						diagnosticBeanClass = iface;
						return true;
					}
				}
			} catch (Throwable t) {
				// After a failure diagnosticBeanClass stays null, so support depends on the native
				// flag or the superclass.
				t.printStackTrace();
			}
		}
		// && binds tighter than ||, so the result is true when both reflection results are set, or
		// when the native fallback was chosen, or when the superclass reports support.
		return diagnosticBeanClass != null && platformMXBeanMethod != null || useNativeFallback || super.supportsHprofDump();
	}

	@Override
	public synchronized void dumpHprof(String fileName, boolean live) throws Exception {
		if (!supportsHprofDump()) {
			throw new UnsupportedOperationException("no diagnostic bean found");
		} else if (useNativeFallback) {
			HeapDumper.dumpHeap(fileName, live);
		} else {
			if (diagnosticBeanClass != null && platformMXBeanMethod != null) {
				Object diagnostic = platformMXBeanMethod.invoke(null, diagnosticBeanClass);
				// The OpenJ9 bean takes a dump type and a file name, so the live flag is not
				// passed on this path.
				if (AgentFlags.isOpenJ9()) {
					Method method = diagnosticBeanClass.getMethod("triggerDumpToFile", String.class, String.class);
					method.invoke(diagnostic, "heap", fileName);
				} else {
					Method method = diagnosticBeanClass.getMethod("dumpHeap", String.class, boolean.class);
					method.invoke(diagnostic, fileName, live);
				}
			} else {
				// Reached when no bean was found but the superclass reported support.
				super.dumpHprof(fileName, live);
			}
		}
	}
}
