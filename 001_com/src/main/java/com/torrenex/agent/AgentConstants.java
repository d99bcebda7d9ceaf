package com.torrenex.agent;

import com.torrenex.agent.base.util.log.LogCategory2;
import com.torrenex.agent.util.LogFacade;

import java.io.File;
import java.net.URISyntaxException;

/**
 * Agent-wide constants: the thread group of the agent threads, the agent directories and the
 * logging of messages and errors to the agent log.
 */
public class AgentConstants {

	/**
	 * The group of all threads that the agent starts.
	 */
	public static final ThreadGroup threadGroup = new ThreadGroup("_torrenex");

	private static volatile String hostName;

	public static void log(String message) {
		LogFacade.log(LogCategory2.COMMON, 0, true, (Object) message);
	}

	public static void logError(Throwable t) {
		LogFacade.log(LogCategory2.COMMON, 0, true, t);
	}

	/**
	 * The directory the agent jar is in, or the setting <code>home</code>.
	 */
	public static File getHomeDirectory() {
		String home = AgentConfig.getProperty("home");
		if (home != null) {
			return new File(home);
		}
		try {
			File location = new File(AgentConstants.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return location.isFile() ? location.getParentFile() : location;
		} catch (URISyntaxException | RuntimeException e) {
			return new File(System.getProperty("user.dir"));
		}
	}

	/**
	 * The directory of the agent's own files (log files and transfers), the setting
	 * <code>dataDirectory</code> or <code>.torrenex</code> in the user's home directory.
	 */
	public static File getDataDirectory() {
		String dir = AgentConfig.getProperty("dataDirectory");
		return dir != null ? new File(dir) : new File(System.getProperty("user.home"), ".torrenex");
	}

	public static File getConfigDir() {
		return new File(getHomeDirectory(), "config");
	}

	/**
	 * The directory that files sent by the server are stored in.
	 */
	public static File getTransferDirectory() {
		return new File(getDataDirectory(), "transfer");
	}

	/**
	 * The host name the server knows this agent's machine by.
	 */
	public static void setHostName(String hostName) {
		AgentConstants.hostName = hostName;
	}
}
