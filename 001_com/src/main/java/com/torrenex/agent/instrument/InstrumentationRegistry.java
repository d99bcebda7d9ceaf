package com.torrenex.agent.instrument;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The classes the transformer has woven, per class loader, so that they can be restored when the
 * definitions change.
 */
public class InstrumentationRegistry {
	private static final InstrumentationRegistry instance = new InstrumentationRegistry();
	/** Key of the bootstrap loader, which is null. */
	private static final Object BOOT = new Object();

	private final Map<Object, Set<String>> woven = new WeakHashMap<Object, Set<String>>();

	public static InstrumentationRegistry getInstance() {
		return instance;
	}

	public synchronized void add(ClassLoader loader, String internalName) {
		Object key = loader == null ? BOOT : loader;
		Set<String> names = woven.get(key);
		if (names == null) {
			names = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
			woven.put(key, names);
		}
		names.add(internalName);
	}

	public synchronized void remove(ClassLoader loader, String internalName) {
		Set<String> names = woven.get(loader == null ? BOOT : loader);
		if (names != null) {
			names.remove(internalName);
		}
	}

	public synchronized boolean contains(ClassLoader loader, String internalName) {
		Set<String> names = woven.get(loader == null ? BOOT : loader);
		return names != null && names.contains(internalName);
	}

	public synchronized void clear() {
		woven.clear();
	}
}
