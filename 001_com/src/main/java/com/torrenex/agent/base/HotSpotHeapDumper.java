package com.torrenex.agent.base;

import com.torrenex.agent.base.util.AgentFlags;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Heap dump support for the HotSpot VM which uses
 * sun.management.HotSpotDiagnostic via reflection.
 */
public class HotSpotHeapDumper extends LegacyJvmSupport {

	/**
	 * @return the VM arguments that enable the ParNew or CMS collectors.
	 */
	@Override
	public List<String> listHprofDumps() {
		List<String> hprofIncompatibilities = new ArrayList<String>();
		try {
			// The VM arguments are split on spaces, so an argument that itself contains spaces is
			// split into several tokens.
			// sun.misc.VMSupport exists up to Java 8 only; elsewhere the lookup fails and the list
			// stays empty.
			Properties agentProperties = (Properties) Class.forName("sun.misc.VMSupport").getMethod("getAgentProperties").invoke(null);
			String jvmArgs = agentProperties.getProperty("sun.jvm.args");
			if (jvmArgs != null && jvmArgs.trim().length() > 0) {
				for (StringTokenizer st = new StringTokenizer(jvmArgs, " "); st.hasMoreTokens();) {
					String token = st.nextToken();
					if (token.startsWith("-XX:+UseParNewGC") || token.startsWith("-XX:+UseConcMarkSweepGC")) {
						hprofIncompatibilities.add(token);
					}
				}
			}
		} catch (Throwable e) {
		}
		return hprofIncompatibilities;
	}

	@Override
	public boolean supportsHprofDump() {
		if (AgentFlags.isOpenJ9()) {
			return false;
		}
		try {
			loadDiagnosticClass();
		} catch (Throwable t) {
			return false;
		}
		return true;
	}

	@Override
	public void dumpHprof(String path, boolean live) throws Exception {
		Class<?> diagnosticClass = loadDiagnosticClass();
		Method method = diagnosticClass.getMethod("dumpHeap", String.class, boolean.class);
		Object diagnostic = diagnosticClass.getConstructor().newInstance();
		method.invoke(diagnostic, path, live);
	}

	private static Class<?> loadDiagnosticClass() throws ClassNotFoundException {
		// The RuntimeMXBean is requested first so the management classes are initialized before
		// the diagnostic class is loaded.
		ManagementFactory.getRuntimeMXBean();
		return Class.forName("sun.management.HotSpotDiagnostic");
	}
}
