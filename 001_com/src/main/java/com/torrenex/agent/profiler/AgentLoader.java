/*
 * Loads a native agent library into the running JVM and invokes methods on a self-attach
 * VirtualMachine handle. loadAgent resolves the platform library, loads it with System.load, then
 * registers it as a JVMTI agent through the jvmtiAgentLoad diagnostic command when that is
 * supported, falling back to the attach API's loadAgentPath. invokeVmMethod sets up attach lazily:
 * it adds the attach jars to the context class loader, parses the process id from the runtime name
 * and attaches, caching the outcome in attachedPid. On Java 11 and earlier, java.library.path is
 * temporarily prefixed with the agent directory around loading and attaching, and the class
 * loader's cached paths are reset so the change takes effect.
 */
package com.torrenex.agent.profiler;

import com.torrenex.agent.AgentConstants;
import com.torrenex.agent.base.PlatformInfo;
import com.torrenex.agent.base.util.AgentFlags;
import com.torrenex.agent.base.util.reflect.ReflectionUtil;
import com.torrenex.agent.util.ClassNames;
import com.torrenex.agent.util.JarLoader;
import com.torrenex.agent.serialization.ErrorLog;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AgentLoader {

	public interface InvocationCallback {
		void accept(Object object) throws Exception;
	}

	private static final String AGENT_NAME = "torrenex";
	/**
	 * -1 means attach has not been tried, 0 means setup failed or no pid was found, and a positive
	 * value is this process's pid; guarded by the synchronized invokeVmMethod.
	 */
	private static int attachedPid = -1;
	private static Class<?> vmClass;
	private static Object virtualMachine;

	private static final String LIBRARY_PATH_PROPERTY = "java.library.path";
	
	private static final String JVMTI_AGENT_LOAD = "jvmtiAgentLoad";
	
	/**
	 * Checked once at class load; decides whether the diagnostic command or the attach API is
	 * tried first.
	 */
	private static final boolean jvmtiAgentLoadSupported;
	
	static {
		jvmtiAgentLoadSupported = DiagnosticCommands.isSupported(new String[] {JVMTI_AGENT_LOAD});
	}

	public static boolean loadAgent(String arguments) {
		String path = PlatformInfo.getLibraryFullPath(AGENT_NAME, false);
		return loadAgentWithLibraryPath(path, getAgentLibraryFile(), arguments);
	}

	public static boolean loadAgentWithLibraryPath(String fullPath, File libraryPath, String arguments) {
		String previousLibraryPath = null;
		// The library path is only changed before Java 9 and when a directory is given.
		boolean changedPath = !AgentFlags.isJava9OrLater() && libraryPath != null;
		if (changedPath) {
			previousLibraryPath = prependLibraryPath(libraryPath);
		}
		try {
			System.load(fullPath);
			if (jvmtiAgentLoadSupported) {
				try {
					if (arguments != null && !arguments.isEmpty()) {
						// Non-empty arguments are wrapped in double quotes so the command sees one
						// argument; e.g. a=1 b=2 becomes "a=1 b=2".
						arguments = '"' + arguments + '"';
					}
					DiagnosticCommands.execute(JVMTI_AGENT_LOAD, new String[] {fullPath, arguments});
				} catch(Throwable t) {
					AgentConstants.logError(t);
					invokeLoadAgentPath(fullPath, arguments);
				}
			} else {
				invokeLoadAgentPath(fullPath, arguments);
			}
		} catch (Throwable t) {
			AgentConstants.logError(t);
			if (changedPath) {
				setLibraryPath(previousLibraryPath);
			}
			return false;
		}
		// The previous library path is restored on success here and on failure above.
		if (changedPath) {
			setLibraryPath(previousLibraryPath);
		}
		return true;
	}

	private static void invokeLoadAgentPath(String fullPath, String arguments) throws Exception {
		invokeVmMethod(
				"loadAgentPath", 
				new Class[] {String.class, String.class}, new Object[] {fullPath, arguments}, null);
	}

	public static File getAgentLibraryFile() {
		return new File(PlatformInfo.getLibraryDir() + File.separator + PlatformInfo.getPlatformDirName(false));
	}

	/**
	 * The callback runs only when the invoked method returns non-null; the lazy setup below runs
	 * at most once per process.
	 */
	public static synchronized void invokeVmMethod(String methodName, Class[] argumentTypes, Object[] arguments,
			InvocationCallback consumer) throws Exception {
		// A failed setup is never retried; every later call fails fast here.
		if (attachedPid == 0) {
			throw new AttachException("pid not found");
		}
		if (attachedPid == -1) {
			if (AgentFlags.isJava9OrLater()) {
				throw new AttachException("only diagnostic command mbean supported on Java 9+");
			}
			try {
				File attachDir = new File(PlatformInfo.getLibraryDir(), "attach");
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				String osFamily = PlatformInfo.getOsFamily();
				File attachProviderFile = new File(attachDir, "attachProvider" + ClassNames.capitalize(osFamily) + ".jar");
				// The OS-specific provider jar is optional, while attachTools.jar is added
				// unconditionally before the class lookup.
				if (attachProviderFile.exists()) {
					JarLoader.addToClassPath(attachProviderFile, loader);
				}
				File attachToolsFile = new File(attachDir, "attachTools.jar");
				JarLoader.addToClassPath(attachToolsFile, loader);
				vmClass = Class.forName("sun.tools.attach.HotSpotVirtualMachine", true, loader);
				attachedPid = findPid();
				// When findPid yields 0, virtualMachine stays null, so this call ends in "vm not
				// found" and later calls in "pid not found".
				if (attachedPid > 0) {
					attachVm();
				}
			} catch (Throwable t) {
				attachedPid = 0;
				// Unwraps to the innermost cause so the logged and wrapped error is the underlying
				// one rather than a reflection wrapper.
				while (t.getCause() != null) {
					t = t.getCause();
				}
				AgentConstants.log("attach init error");
				AgentConstants.logError(t);
				throw new AttachException(t);
			}
		}
		if (virtualMachine != null) {
			Object result;
			try {
				try {
					result = vmClass.getMethod(methodName, argumentTypes).invoke(virtualMachine, arguments);
				} catch (Throwable t) {
					// On any failure the handle is detached (errors ignored), re-attached and the
					// call retried once; a second failure is wrapped below.
					try {
						vmClass.getMethod("detach").invoke(virtualMachine);
					} catch (Throwable t2) {
						// Ignore
					}
					attachVm();
					result = vmClass.getMethod(methodName, argumentTypes).invoke(virtualMachine, arguments);
				}
			} catch (Throwable t) {
				AgentConstants.log("invoke " + methodName + " error");
				AgentConstants.logError(t);
				throw new AttachException(t);
			}
			if (result != null && consumer != null) {
				consumer.accept(result);
			}
		} else {
			throw new AttachException("vm not found");
		}
	}

	private static int findPid() {
		int pid;
		try {
			String runtimeName = ManagementFactory.getRuntimeMXBean().getName();
			int atIndex = runtimeName.indexOf('@');
			// A runtime name like "4321@box" gives 4321; a missing or leading '@' gives 0, as does
			// a non-numeric prefix via the catch.
			if (atIndex <= 0) {
				pid = 0;
			} else {
				pid = Integer.parseInt(runtimeName.substring(0, atIndex));
			}
		} catch (Throwable t) {
			AgentConstants.logError(t);
			pid = 0;
		}
		return pid;
	}

	private static void attachVm() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		// The agent directory is prefixed for the attach call only; the finally restores the old
		// path even if attach throws.
		String previousLibraryPath = prependLibraryPath(getAgentLibraryFile());
		if (PlatformInfo.isWindows32()) {
			try {
				System.load(new File(getAgentLibraryFile(), "msvcr71.dll").getAbsolutePath());
			} catch (Throwable t) {
				AgentConstants.logError(t);
			}
		}
		try {
			// The attach method takes the pid as a string.
			virtualMachine = vmClass.getMethod("attach", String.class).invoke(null, String.valueOf(attachedPid));
		} finally {
			setLibraryPath(previousLibraryPath);
		}
	}

	public static String prependLibraryPath(File path) {
		String previousLibraryPath = null;
		// Above Java 11 or for a null path nothing changes and null is returned.
		if (path != null && AgentFlags.javaVersion <= 11) {
			String libPath = System.getProperty(LIBRARY_PATH_PROPERTY);
			previousLibraryPath = libPath;
			String agentPath = path.getPath();
			if (libPath == null || libPath.trim().length() == 0) {
				libPath = agentPath;
			} else if (libPath.contains(agentPath)) {
				return null;
			} else {
				// E.g. agent directory /opt/lib and existing /usr/lib give /opt/lib:/usr/lib on
				// Unix.
				libPath = agentPath + File.pathSeparator + libPath;
			}
			setLibraryPath(libPath);
		}
		return previousLibraryPath;
	}
	
	private static void setLibraryPath(String libraryPath) {
		// A null value means there is nothing to set or restore.
		if (libraryPath != null && AgentFlags.javaVersion <= 11) {
			System.setProperty(LIBRARY_PATH_PROPERTY, libraryPath);
			try {
				try {
					// Setting the property alone leaves the class loader's cached paths unchanged,
					// so they are re-read through initLibraryPaths or, failing that, sys_paths is
					// cleared so they are rebuilt on next use.
					Method m = ClassLoader.class.getDeclaredMethod("initLibraryPaths");
					m.setAccessible(true);
					m.invoke(null);
				} catch (Exception t) {
					Field sys_paths = ClassLoader.class.getDeclaredField("sys_paths");
					ReflectionUtil.setAccessible(sys_paths, true);
					sys_paths.set(null, null);
				}
			} catch (Exception t2) {
				AgentConstants.logError(t2);
			}
		}
	}

	public static class AttachException extends Exception {
		public AttachException(Throwable t) {
			super(t);
		}

		public AttachException(String s) {
			super(s);
		}
	}

}
