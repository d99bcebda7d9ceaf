/*
 * Builds script probes from configuration nodes and installs them into the shared DEFAULT_CHAIN.
 * create makes one ScriptProbes per node, and each adds a ScriptProbe to a common map for every
 * enabled method element that resolves to a nonzero method id. The whole map then replaces the
 * chain's map in one step, which resets the old interceptors. A probe registers its metadata and
 * ProbeContext only on its first resolved method, and all its ScriptProbes share one thread-local
 * CallState that tracks nesting depth and the payload from the outermost entry.
 */
package com.torrenex.agent.base.intercept;

import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.config.ConfigKeys;
import com.torrenex.agent.base.config.MethodIdRegistry;
import com.torrenex.agent.base.config.MethodIdentifier;
import com.torrenex.agent.base.config.SessionLoader;
import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.flags.FlagMapping;
import com.torrenex.agent.base.flags.MetricHandle;
import com.torrenex.agent.base.flags.ProbeRegistry;
import com.torrenex.agent.base.interception.MetaData;
import com.torrenex.agent.base.interception2.DataRecorder;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.trigger.xml.ConfigNode;
import com.torrenex.agent.base.probes.Payload;
import com.torrenex.agent.base.trigger.LogWriter;
import com.torrenex.agent.base.util.ScriptHandle;
import com.torrenex.agent.base.util.collections.primitive.Cache;
import com.torrenex.agent.base.util.collections.primitive.HashIdMap;

import java.io.IOException;
import java.util.Vector;

public class ScriptProbes extends MetricHandle {
	public static final InterceptorChain DEFAULT_CHAIN = new InterceptorChain();

	public static void create(Vector vector) throws IOException {
		Cache<Interceptor[]> hash = new HashIdMap<>();
		ConfigNode cel;

		for (var cn = 0; cn < vector.size(); cn++) {
			cel = (ConfigNode) vector.get(cn);

			// An I/O failure in one node is printed and skipped; the other nodes still add to the
			// map.
			try {
				new ScriptProbes(hash, cel);
			} catch (IOException io) {
				io.printStackTrace();
			}
		}

		DEFAULT_CHAIN.setInterceptors(hash);
	}

	public static class CallState {
		/**
		 * Captured when the thread first reads the thread-local, so it is that thread's context.
		 */
		public ThreadContext session = ThreadContext.getCurrent();
		public Payload currentNode;
		protected int depth;
		private int baseDepth;

		public boolean enter() {
			// True only for the first entry; depth counts every entry, including ones that set no
			// node.
			return depth++ == 0;
		}

		// Hands out the current node once the nesting unwinds to the level at which it was set.
		public Payload exit() {
			// Example: enter takes depth to 1 and setNode sets baseDepth 0; a nested enter takes
			// depth to 2, and its exit drops to 1 and returns null; the outer exit drops to 0,
			// matches baseDepth and returns the node, clearing it.
			if (depth > 0) {
				depth--;

				if (depth == baseDepth) {
					var node = currentNode;

					currentNode = null;
					return node;
				}
			}

			return null;
		}

		public void setNode(Payload node) {
			this.currentNode = node;
			// enter has already incremented depth, so the level before entry is depth - 1.
			this.baseDepth = depth - 1;
		}
	}

	/**
	 * One CallState per thread for each ScriptProbes instance, shared by all of its ScriptProbe
	 * interceptors.
	 */
	private ThreadLocal<ScriptProbes.CallState> callStack = new ThreadLocal<ScriptProbes.CallState>() {
		protected ScriptProbes.CallState createCallState() {
			return new ScriptProbes.CallState();
		}

		@Override
		protected ScriptProbes.CallState initialValue() {
			return createCallState();
		}
	};

	private ScriptProbes(Cache<Interceptor[]> hash, ConfigNode node) throws IOException {
		var probeName = node.getAttribute("name", "Unknown");
		var description = node.getAttribute("description", "[No description set]");
		var annotatePayloads = node.getBoolean("annotatePayloads", false);
		var probeId = 0;
		var depth = 0;
		var children = node.getChildren();
		ConfigNode cel;

		for (var cn = 0; cn < children.size(); cn++) {
			cel = children.get(cn);

			if (cel.getName().equalsIgnoreCase("method") && cel.getBoolean("enabled", true)) {
				var scriptName = ConfigKeys.getEnabledCompiledClassName(cel, "script");
				var id = MethodIdRegistry.getId(new MethodIdentifier(cel));

				if (id != 0) {
					// Registration waits for the first method with a nonzero id, so a node with no
					// resolvable method registers nothing and adds no probe to the session.
					if (probeId == 0) {
						probeId = registerProbe(probeName, description);

						// With annotated payloads no bit is allocated and the depth passed to
						// finishCall stays 0.
						if (!annotatePayloads && depth == 0) {
							depth = FlagMapping.allocateBit(probeId);
						}
					}

					// Each method gets its own ScriptProbe with its own script name, but all share
					// this probe's id, depth and call state.
					InterceptorChain.addInterceptor(hash, id, new ScriptProbe(callStack, scriptName, contextImpl, probeId, depth, annotatePayloads));
				}
			}
		}

		// Only a probe that registered is added to the session and has its recorder configured by
		// its name.
		if (probeId != 0) {
			ErrorReporter.getSession().addProbe(contextImpl);
			contextImpl.getDataRecorder().applyConfig(contextImpl.getName());
		}
	}

	/**
	 * Sets up metadata with a single value "Event" at index 0 plus an event count and an average
	 * duration column; a non-blank description replaces the name. It then takes the next probe id
	 * and creates a ProbeContext with export enabled.
	 */
	private int registerProbe(String probeName, String description) {
		var dv = new String[] { "Event" };
		var indexes = new int[] { 0 };
		var probeId = 0;

		metaData = (ProbeDescriptor) MetaData.create(probeName);
		metaData.setEditable(true);
		metaData.setRequired(true);
		metaData.setVisible(true);
		metaData.setSortable(false);
		metaData.setDescription(probeName);

		if (description.trim().length() > 0) {
			metaData.setName(description);
		}

		metaData.setValues(dv);
		metaData.addIndexedCount("Events", indexes, "", false);
		metaData.addIndexedDuration("Average Duration", indexes, "", false);
		probeId = ProbeRegistry.nextProbeId();

		new ProbeContext(ProbeRegistry.nextScriptName(), DataRecorder.class, this, probeId).getDataRecorder().setExportEnabled(true);

		return probeId;
	}

	@Override
	public MetaData getMetaData() {
		return metaData;
	}

	/**
	 * An empty or null name returns null without loading, and any load failure is logged and also
	 * returns null.
	 */
	static ScriptHandle loadScript(String scriptName, ClassLoader classLoader) {
		if (scriptName == null || scriptName.length() == 0) {
			return null;
		}

		try {
			return SessionLoader.instantiateClass(scriptName, classLoader);
		} catch (Throwable t) {
			LogWriter.writer.println("Could not load script " + scriptName);
			t.printStackTrace(LogWriter.writer);
			return null;
		}
	}

}
