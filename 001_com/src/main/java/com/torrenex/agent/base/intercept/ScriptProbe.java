/*
 * Runs a loaded script that describes an intercepted call and records that description as a
 * payload in the probe's call tree. onEnter uses the thread's CallState so that only the entry
 * taking depth from zero evaluates the script, and a non-null result becomes a Payload filled from
 * the thread's session. onExit and onThrow both go through finishCall, which takes the payload
 * back once nesting unwinds and ends the node, enters a span, records a copy of the sample and
 * adds the span to the probe. The script class loads lazily and is cached per ScriptProbe in the
 * holder's map.
 */
package com.torrenex.agent.base.intercept;

import com.torrenex.agent.base.ScriptContextStore;
import com.torrenex.agent.base.callback.CallDescriber;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.probes.Payload;
import com.torrenex.agent.base.support.ClassDefiner;
import com.torrenex.agent.base.trigger.LogWriter;
import com.torrenex.agent.base.util.AgentFlags;

import org.jetbrains.annotations.Nullable;

class ScriptProbe implements Interceptor {
	private final ThreadLocal<ScriptProbes.CallState> callStack;
	private final String scriptName;
	private final ProbeContext probe;
	private final int probeId;
	private final int depth;
	private final boolean annotate;

	public ScriptProbe(ThreadLocal<ScriptProbes.CallState> callStack, String scriptName, ProbeContext probe, int probeId, int depth, boolean annotate) {
		this.callStack = callStack;
		this.scriptName = scriptName;
		this.probe = probe;
		this.probeId = probeId;
		this.depth = depth;
		this.annotate = annotate;
	}

	public void onEnter(Class clazz, ScriptMapHolder scriptMapHolder, Object object, Object[] parameters, int extraFields) throws Exception {
		try {
			if (!probe.isSuspended()) {
				return;
			}

			var callState = callStack.get();

			// Nested calls on the same thread only deepen the count, so the script runs once per
			// outermost call.
			if (callState.enter()) {
				var describe = evaluateScript(clazz, scriptMapHolder, object, parameters);

				if (describe != null) {
					recordScript(describe, callState);
				}
			}
		} catch (Throwable t) {
			// Script or recording failures are logged to LogWriter instead of being thrown into
			// the intercepted method.
			t.printStackTrace(LogWriter.writer);
		}
	}

	@Nullable
	private String evaluateScript(Class clazz, ScriptMapHolder scriptMapHolder, Object object, Object[] parameters) throws Exception {
		String describe = null;
		var callDescriber = getScript(scriptMapHolder);

		if (callDescriber != null) {
			var scriptContext = ScriptContextStore.getInstance();
			describe = callDescriber.describeCall(scriptContext, clazz, object, parameters);
		}

		return describe;
	}

	/**
	 * setNode stores the depth at which the payload was set, so only the matching outermost exit
	 * gets it back.
	 */
	private void recordScript(String describe, ScriptProbes.CallState callState) {
		var payload = new Payload(probe, describe, probeId);

		callState.session.fillSample(payload);
		callState.setNode(payload);
	}

	public void onExit(Object returnValue, Class clazz, ScriptMapHolder scriptMapHolder, int extraFields) throws Exception {
		finishCall();
	}

	public void onThrow(Throwable throwable, Class clazz, ScriptMapHolder scriptMapHolder, int extraFields) throws Exception {
		finishCall();
	}

	public void reset() {
		probe.flush();
	}

	private void finishCall() {
		var callState = callStack.get();
		// exit returns null for inner exits and for exits at depth zero, so only the outermost
		// exit records anything.
		var payload = callState.exit();

		if (payload != null) {
			// depth is the bit FlagMapping.allocateBit gave this probe, or 0 when payloads are
			// annotated.
			probe.getDataRecorder().endNodeWithMode(payload, depth);

			var call = probe.enterSpanAt(callState.session, payload, 0, null);

			probe.getDataRecorder().recordSample(payload.copy(), annotate);
			probe.addChild(call);
		}
	}

	/**
	 * Looks the script up by this ScriptProbe instance; a load that fails or has no script name
	 * caches nothing, so loading is retried on the next call.
	 */
	private CallDescriber getScript(ScriptMapHolder scriptMapHolder) {
		var probeScriptMap = scriptMapHolder.getProbeScriptMap();
		var callDescriber = probeScriptMap.get(this);

		if (callDescriber == null) {
			var classLoader = scriptMapHolder.getClass().getClassLoader();

			// The bootstrap loader, shown as null, and the platform loader when AgentFlags is
			// active, are replaced by the system class loader.
			if (classLoader == null || (AgentFlags.isActive() && classLoader == ClassDefiner.getPlatformClassLoader())) {
				classLoader = ClassLoader.getSystemClassLoader();
			}

			callDescriber = (CallDescriber) ScriptProbes.loadScript(scriptName, classLoader);

			// ConcurrentHashMap does not accept null values
			if (callDescriber != null) {
				probeScriptMap.put(this, callDescriber);
			}
		}
		return callDescriber;
	}

}
