/*
 * Switches the HotSpot HeapDumpOnOutOfMemoryError VM option on or off whenever the trigger's
 * enabled state changes. onStateChanged passes the flag to setHeapDumpOnOom, which tries the
 * platform MBean call only when the java.version property compares at or above "1.6" as a string.
 * Otherwise, or if the call throws, it prints a boxed warning to standard error instead.
 */
package com.torrenex.agent.base.trigger;

import com.torrenex.agent.base.trigger.xml.ConfigNode;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class OutOfMemoryTrigger extends Trigger {
	/**
	 * Static and shared by all instances, so the warning is printed only the first time setting
	 * the option is not possible.
	 */
	private static boolean warningShown = false;

	private static void setHeapDumpOnOom(boolean heapDumpOnOutOfMemoryError) {
		String version = System.getProperty("java.version"); //$NON-NLS-1$
		try {
			if (version.compareTo("1.6") >= 0) { //$NON-NLS-1$
				setHeapDumpOption(heapDumpOnOutOfMemoryError);
				return;
			}
		} catch (Throwable t) {
			// fall through to warning below
		}
		if (warningShown) {
			return;
		}
		System.err.println("ZendeNo> **********************************************************"); //$NON-NLS-1$
		System.err.println("ZendeNo> WARNING: Could not set the OutOfMemory trigger"); //$NON-NLS-1$
		System.err.println("ZendeNo> programmatically. This is only possible on Java 6 VMs or"); //$NON-NLS-1$
		System.err.println("ZendeNo> better from Oracle."); //$NON-NLS-1$
		System.err.println("ZendeNo> **********************************************************"); //$NON-NLS-1$
		warningShown = true;
	}

	private static void setHeapDumpOption(boolean heapDumpOnOutOfMemoryError) throws Exception {
		MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
		ObjectName objectName = new ObjectName("com.sun.management:type=HotSpotDiagnostic"); //$NON-NLS-1$
		// setVMOption takes both the option name and its value as strings, hence "true"/"false"
		// and the two String entries in the signature.
		Object[] params = new Object[] { "HeapDumpOnOutOfMemoryError", heapDumpOnOutOfMemoryError ? //$NON-NLS-1$
				"true" : "false" }; //$NON-NLS-1$//$NON-NLS-2$
		String[] signature = new String[] { "java.lang.String", "java.lang.String" };//$NON-NLS-1$//$NON-NLS-2$
		mbeanServer.invoke(objectName, "setVMOption", params, signature); //$NON-NLS-1$
	}

	/**
	 * The constructor does not call onStateChanged, so the VM option changes only on a later
	 * setEnabled call.
	 */
	public OutOfMemoryTrigger(ConfigNode definition) throws IOException {
		super(definition);
	}

	@Override
	protected void onStateChanged(boolean enabled) {
		setHeapDumpOnOom(enabled);
	}
}
