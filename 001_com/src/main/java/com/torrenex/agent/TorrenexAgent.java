package com.torrenex.agent;

import com.torrenex.agent.base.AgentBootstrap;
import com.torrenex.agent.base.PlatformInfo;
import com.torrenex.agent.base.util.InstrumentRegistry;
import com.torrenex.agent.callee.TorrenexProbeCallee;
import com.torrenex.agent.calltree.SamplerThread;
import com.torrenex.agent.config.AgentGroupConfig;
import com.torrenex.agent.configfile.GroupFiles;
import com.torrenex.agent.instrument.InstrumentationManager;
import com.torrenex.agent.instrument.ModuleAccessPatcher;
import com.torrenex.agent.profiler.AgentFeature.FeatureSet;
import com.torrenex.agent.profiler.ZendeNoAgent;
import com.torrenex.agent.result.BaseResult;
import com.torrenex.agent.servers.servlet.ServletClassLoader;
import com.torrenex.agent.telemetry.TelemetryCollector;
import com.torrenex.agent.util.LogWriter;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The agent's entry point, named by Premain-Class and Agent-Class of torrenex.jar. The agent
 * options <code>key=value,...</code> (server, port, name, group, ...) become the settings
 * <code>torrenex.key</code>; the agent then registers its transformer with the built-in probes,
 * starts the sampler, applies its group's exported settings and connects to the server.
 */
public class TorrenexAgent {

	private static boolean started;

	public static void premain(String options, Instrumentation instrumentation) {
		start(options, instrumentation);
	}

	public static void agentmain(String options, Instrumentation instrumentation) {
		start(options, instrumentation);
	}

	private static synchronized void start(String options, Instrumentation instrumentation) {
		if (started) {
			return;
		}
		started = true;
		applyOptions(options);
		URL jar = getAgentJar();
		if (AgentConfig.getProperty("home") == null && "file".equals(jar.getProtocol())) {
			System.setProperty("torrenex.home", new File(URLDecoder.decode(jar.getPath().replace("+", "%2B"), StandardCharsets.UTF_8)).getParent());
		}
		LogWriter.initLogFile(String.valueOf(ProcessHandle.current().pid()));
		// the native library from lib/<platform> beside the jar (on the boot class path the classes know no
		// location of their own); without it native calls fail, as in NativeLoader
		PlatformInfo.setLibraryDir(new File(AgentConstants.getHomeDirectory(), "lib"));
		try {
			System.load(PlatformInfo.getLibraryFullPath("torrenex", false));
		} catch (Throwable t) {
			AgentConstants.logError(t);
		}
		File dumpDirectory = new File(AgentConstants.getDataDirectory(), "dump");
		dumpDirectory.mkdirs();
		BaseResult.setDumpDirectory(dumpDirectory);
		ServletClassLoader.setAgentUrls(new URL[] {jar});
		InstrumentRegistry.setHooks(new ModuleAccessPatcher(instrumentation, AgentConstants::logError));
		AgentBootstrap.registerRmiModules();
		AgentBootstrap.generateSessionToken();

		InstrumentationManager manager = InstrumentationManager.getInstance().withInstrumentation(instrumentation);
		String disabled = AgentConfig.getProperty("disabledFeatures", "");
		manager.configure(new FeatureSet(new HashSet<String>(Arrays.asList(disabled.split(";")))));
		TorrenexProbeCallee.setProbeRecording(true);
		instrumentation.addTransformer(manager.getTransformer(), true);
		if (instrumentation.isRetransformClassesSupported()) {
			manager.retransformAll();
		}
		SamplerThread.getInstance().start();
		TelemetryCollector.getInstance();

		File home = AgentConstants.getHomeDirectory();
		ZendeNoAgent.getInstance().init(home.getAbsoluteFile().getParentFile(), home);

		// the settings exported for the VM's group (ConfigExporter), until the server sends its own
		AgentGroupConfig config = GroupFiles.read(home, AgentConfig.getProperty("group", ""));
		if (config != null) {
			AgentBootstrap.applyConfiguration(config, true);
		}
		new ServerLink(AgentConfig.getProperty("server", "localhost"), AgentConfig.getInt("port", 8847), getAgentId()).start();
	}

	/**
	 * Each option <code>key=value</code> becomes the system property <code>torrenex.key</code>
	 * unless that is set already.
	 */
	static void applyOptions(String options) {
		if (options == null) {
			return;
		}
		for (String option : options.split(",")) {
			int index = option.indexOf('=');
			if (index > 0 && AgentConfig.getProperty(option.substring(0, index).trim()) == null) {
				System.setProperty("torrenex." + option.substring(0, index).trim(), option.substring(index + 1).trim());
			}
		}
	}

	/**
	 * The VM's name below its group, as the server files it: the settings group and name, the name
	 * defaulting to the process id and host.
	 */
	static String getAgentId() {
		String name = AgentConfig.getProperty("name", ProcessHandle.current().pid() + "@" + hostName());
		String group = AgentConfig.getProperty("group", "");
		return group.isEmpty() ? name : group + "/" + name;
	}

	private static String hostName() {
		try {
			return java.net.InetAddress.getLocalHost().getHostName();
		} catch (java.io.IOException e) {
			return "localhost";
		}
	}

	/**
	 * The jar (or class directory) this class came from; on the boot class path it has no code
	 * source, so it is taken from the class file's URL.
	 */
	private static URL getAgentJar() {
		String resource = TorrenexAgent.class.getName().replace('.', '/') + ".class";
		URL url = ClassLoader.getSystemResource(resource);
		try {
			String s = url.toString();
			if (s.startsWith("jar:")) {
				return new URL(s.substring(4, s.indexOf("!/")));
			}
			return new URL(s.substring(0, s.length() - resource.length()));
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}
}
