/*
 * Returns one PoolClassGenerator per distinct pair of parameter type list and withPool flag,
 * creating it on first request with the shared class loader and the next sequential id. The method
 * is synchronized, so concurrent callers asking for the same key receive the same generator and
 * each id is handed out once.
 */
package com.torrenex.agent.base.pool;

import org.objectweb.asm.Type;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PoolClassGeneratorCache {

	private final Map<GeneratorKey, PoolClassGenerator> generators = new HashMap<GeneratorKey, PoolClassGenerator>();
	private final ClassLoader classLoader;
	private int nextId;

	public PoolClassGeneratorCache(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public synchronized PoolClassGenerator getGenerator(final List<Type> params, boolean withPool) {
		GeneratorKey key = new GeneratorKey(params, withPool);
		PoolClassGenerator generator = generators.get(key);
		if (generator == null) {
			generator = new PoolClassGenerator(params, classLoader, nextId++, withPool);
			generators.put(key, generator);
		}
		return generator;
	}

	private static class GeneratorKey {
		final List<Type> parameters;
		/**
		 * Holds the withPool value passed to getGenerator.
		 */
		final boolean isStatic;

		public GeneratorKey(List<Type> parameters, boolean isStatic) {
			// The caller's list is kept as is, so changing it after the call would change this
			// key's hash and strand its entry.
			this.parameters = parameters;
			this.isStatic = isStatic;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			GeneratorKey value = (GeneratorKey) o;
			if (isStatic != value.isStatic) {
				return false;
			}
			if (!parameters.equals(value.parameters)) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			// Equal lists give equal hashes, and the flag adds 1 so the two keys for one list
			// differ.
			return 31 * parameters.hashCode() + (isStatic ? 1 : 0);
		}
	}

}
