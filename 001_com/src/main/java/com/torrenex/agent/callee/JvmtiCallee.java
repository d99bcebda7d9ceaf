/*
 * Bridges Java code and a native JVMTI agent: the native methods hand filters, recorded data,
 * thread associations and class names to it, and two package-private helpers print the current
 * stack through the native debug output and switch call-tree reporting on or off.
 */
package com.torrenex.agent.callee;

import com.torrenex.agent.base.util.log.LogCategory2;
import com.torrenex.agent.CallTreeRegistry;

/**
 * Delegate for communication with JVMTI agent.
 */
public class JvmtiCallee
{
	/**
	 * Lets native code ask a Java-side manager for the sampling transaction ids and initialize
	 * sampling state for an associated thread.
	 */
	public static interface JvmtiThreadManager
	{
		long[] getSamplingTransactionIds();
		void initSamplingState();
	}

	public static native void setFilters(String[] threadFilter, boolean includeChildren, String[] methodFilter, boolean terminatingNeverTerminates);
	public static native void record(long timestamp, boolean full, boolean stackTracesOnly, byte[] serialized);
	public static native void associateThread(Thread javaThread, final boolean updatedOnly, JvmtiThreadManager threadManager);
	public static native long createInterceptionMethodId(String methodName);
	public static native void addNetioClass(String className, String[] methodNames, String[] methodSigs);
	private static native void debugOut0(int category, int level, String message);
	static void debugStackTrace()
	{
		// Each frame of the current thread's stack goes out as a separate message in the COMMON
		// category at level 0.
		for (StackTraceElement elem : Thread.currentThread().getStackTrace())
			debugOut0(LogCategory2.COMMON.getCode(), 0, String.valueOf(elem));
	}

	static void setThreadReporting(boolean enabled)
	{
		// Toggles the shared call tree registry singleton.
		CallTreeRegistry.getInstance().setEnabled(enabled);
	}
}
