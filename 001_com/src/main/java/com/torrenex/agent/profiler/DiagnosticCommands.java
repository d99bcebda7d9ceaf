package com.torrenex.agent.profiler;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Runs diagnostic commands of the VM (like jcmd does) through the DiagnosticCommand MBean, where
 * each command is an operation named in camel case, e.g. <code>gcClassHistogram</code>.
 */
public class DiagnosticCommands {

	private static final String MBEAN_NAME = "com.sun.management:type=DiagnosticCommand";

	/**
	 * True if the VM has the MBean and all the given commands.
	 */
	public static boolean isSupported(String[] commands) {
		try {
			List<String> operations = new ArrayList<String>();
			for (MBeanOperationInfo operation : ManagementFactory.getPlatformMBeanServer().getMBeanInfo(new ObjectName(MBEAN_NAME)).getOperations()) {
				operations.add(operation.getName());
			}
			for (String command : commands) {
				if (!operations.contains(command)) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Runs a command with the given arguments (null ones are left out) and returns its output.
	 */
	public static String execute(String command, String[] args) throws Exception {
		List<String> arguments = new ArrayList<String>();
		for (String arg : args) {
			if (arg != null) {
				arguments.add(arg);
			}
		}
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		return (String) server.invoke(new ObjectName(MBEAN_NAME), command, new Object[] {arguments.toArray(new String[0])},
				new String[] {String[].class.getName()});
	}
}
