/*
 * Dispatches interceptor callbacks by method id to the array of interceptors registered for that
 * id. onEnter runs the array in registration order and onExit and onThrow run it in reverse, so
 * the first registered interceptor wraps the others like an outer call. setInterceptors swaps in a
 * new map and resets each interceptor of the old one. save parks the current map behind an empty
 * one until restore brings it back.
 */
package com.torrenex.agent.base.intercept;

import com.torrenex.agent.base.flags.BaseInterceptor;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.util.collections.primitive.Cache;
import com.torrenex.agent.base.util.collections.primitive.HashIdMap;

public class InterceptorChain extends BaseInterceptor implements Interceptor {
	// Keyed by method id; each entry holds the interceptors registered for that id.
	private Cache<Interceptor[]> interceptors = new HashIdMap<>();
	/**
	 * Holds the map parked by save, or null when nothing is parked.
	 */
	private Cache<Interceptor[]> savedInterceptors;

	public InterceptorChain() {
		super(true);
	}

	public void reset() {
	}

	public void setInterceptors(Cache<Interceptor[]> interceptors) {
		var old = this.interceptors;

		this.interceptors = interceptors;

		// The new map is already in place before resets run; a throw from one reset is printed and
		// skips the remaining resets.
		try {
			if (old != null) {
				for (var chains : old.values()) {
					if (chains != null) {
						for (var interceptor : chains) {
							interceptor.reset();
						}
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void clear() {
		setInterceptors(new HashIdMap<>());
	}

	/**
	 * Resets nothing, unlike setInterceptors; a second save without restore overwrites the map
	 * parked by the first.
	 */
	public void save() {
		savedInterceptors = this.interceptors;
		this.interceptors = new HashIdMap<>();
	}

	public void restore() {
		// Without a prior save, the current map is kept.
		if (savedInterceptors != null) {
			this.interceptors = savedInterceptors;
			savedInterceptors = null;
		}
	}

	/**
	 * Appends by building a new array one longer and storing it under the id, leaving the old
	 * array untouched; a chain of two becomes a new array of three with the interceptor last.
	 */
	public static void addInterceptor(Cache<Interceptor[]> eets, int probeId, Interceptor interceptor) {
		var chain = eets.get(probeId);
		Interceptor[] newChain;

		newChain = new Interceptor[chain == null ? 1 : chain.length + 1];

		if (chain != null) {
			System.arraycopy(chain, 0, newChain, 0, chain.length);
		}

		newChain[newChain.length - 1] = interceptor;

		eets.put(probeId, newChain);
	}

	public void onEnter(Class clazz, ScriptMapHolder scriptMapHolder, Object object, Object[] parameters, int probeId) throws Exception {
		var eets = interceptors.get(probeId);

		if (eets != null) {
			for (var interceptor : eets) {
				interceptor.onEnter(clazz, scriptMapHolder, object, parameters, probeId);
			}
		}
	}

	public void onExit(Object probeId, Class clazz, ScriptMapHolder scriptMapHolder, int extraFields) throws Exception {
		var eets = interceptors.get(extraFields);

		if (eets != null) {
			// Reverse order mirrors onEnter, so the last interceptor entered is the first to exit.
			for (var i = eets.length - 1; i >= 0; i--) {
				eets[i].onExit(probeId, clazz, scriptMapHolder, extraFields);
			}
		}
	}

	public void onThrow(Throwable throwable, Class clazz, ScriptMapHolder scriptMapHolder, int extraFields) throws Exception {
		var eets = interceptors.get(extraFields);

		if (eets != null) {
			for (var i = eets.length - 1; i >= 0; i--) {
				eets[i].onThrow(throwable, clazz, scriptMapHolder, extraFields);
			}
		}
	}

	public InterceptionMethod[] getInterceptionMethods() {
		return null;
	}

}
