package com.torrenex.agent.base.util;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads the compiled script classes of a session, with one {@link ByteMapClassLoader} for each
 * parent class loader that scripts run in.
 */
public class ScriptClassLoader {

	private final Map<ClassLoader, WeakReference<ByteMapClassLoader>> loaders = new WeakHashMap<ClassLoader, WeakReference<ByteMapClassLoader>>();
	private ByteMapClassLoader bootstrapChild;

	/**
	 * Loads a class from the given class bytes, below the given parent loader (null for the
	 * bootstrap loader).
	 */
	public synchronized Class loadClass(String className, Map<String, byte[]> classBytes, ClassLoader parent) throws ClassNotFoundException {
		WeakReference<ByteMapClassLoader> ref = parent == null ? null : loaders.get(parent);
		ByteMapClassLoader loader = parent == null ? bootstrapChild : ref == null ? null : ref.get();
		if (loader == null) {
			loader = new ByteMapClassLoader(parent);
			if (parent == null) {
				bootstrapChild = loader;
			} else {
				loaders.put(parent, new WeakReference<ByteMapClassLoader>(loader));
			}
		}
		loader.setByteMap(classBytes);
		return loader.loadClass(className);
	}

	/**
	 * Drops all loaders, so that classes are defined anew from the next class bytes.
	 */
	public synchronized void reset() {
		loaders.clear();
		bootstrapChild = null;
	}
}
