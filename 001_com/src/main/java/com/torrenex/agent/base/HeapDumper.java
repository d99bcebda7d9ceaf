package com.torrenex.agent.base;

import com.torrenex.agent.base.util.AgentFlags;

/**
 * Heap dumps through the native agent are only attempted on non-OpenJ9 VMs of Java 11 or later
 * running on Windows, Linux or macOS.
 */
public class HeapDumper {
	private static native boolean b(String fileName, boolean live) throws Exception;

	public static boolean isSupported() {
		return !AgentFlags.isOpenJ9() && AgentFlags.javaVersion >= 11
				&& (PlatformInfo.isWindows() || PlatformInfo.isLinux() || PlatformInfo.isMacOs());
	}

	/**
	 * Dumps the heap through the native agent.
	 * 
	 * @param fileName
	 *            the name of the file
	 * @param live
	 *            passed on to the native dump
	 * @return false if native heap dumps are not supported, otherwise the
	 *         result of the native dump
	 * @throws Exception
	 *             if an error occurs
	 */
	public static boolean dumpHeap(String fileName, boolean live) throws Exception {
		if (isSupported()) {
			// Native dumps are serialized on the class lock, so two threads never run b at the
			// same time.
			synchronized (HeapDumper.class) {
				return b(fileName, live);
			}
		} else {
			return false;
		}
	}
}
