/*
 * Supplies the concurrent map in which ScriptProbe caches the loaded CallDescriber for each probe.
 */
package com.torrenex.agent.base.intercept;

import com.torrenex.agent.base.callback.CallDescriber;

import java.util.concurrent.ConcurrentHashMap;

public interface ScriptMapHolder {
	ConcurrentHashMap<Object, CallDescriber> getProbeScriptMap();
}
