package com.torrenex.agent.base;

import com.torrenex.agent.base.flags.InvocationInfo;
import com.torrenex.agent.base.util.ResultCallback;
import com.torrenex.agent.base.util.collections.primitive.Function2;

import java.lang.reflect.AccessibleObject;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The VM support that every Java version has: the base of the chain that
 * {@link PlatformSelector} picks from, where each later VM adds what it can do.
 */
public class LegacyJvmSupport {

	/**
	 * @return the VM arguments that make HPROF heap dumps unsafe; none are known here
	 */
	public List<String> listHprofDumps() {
		return Collections.emptyList();
	}

	public boolean supportsHprofDump() {
		return false;
	}

	public void dumpHprof(String path, boolean live) throws Exception {
		throw new UnsupportedOperationException("HPROF heap dumps are not supported by this VM");
	}

	/**
	 * A concurrent map whose <code>get</code> computes and stores the value of a missing key.
	 */
	@SuppressWarnings("unchecked")
	public <K, V> ConcurrentMap<K, V> createConcurrentMap(final Function2<? super K, ? extends V> mapper) {
		return new ConcurrentHashMap<K, V>() {
			@Override
			public V get(Object key) {
				V value = super.get(key);
				if (value == null) {
					value = mapper.apply((K) key);
					V previous = putIfAbsent((K) key, value);
					if (previous != null) {
						value = previous;
					}
				}
				return value;
			}
		};
	}

	/**
	 * Has the callback told when an asynchronous result completes. Without CompletionStage the
	 * object is returned as it is.
	 */
	public <T> Object registerCompletionHandler(Object future, ResultCallback<T> callback, T argument) {
		return future;
	}

	/**
	 * Wraps a supplier so that it runs with the given invocation; without java.util.function the
	 * target is returned as it is.
	 */
	public Object passThrough(Object target, InvocationInfo info, Object id, Object subId) {
		return target;
	}

	public void makeAccessible(AccessibleObject obj, boolean accessible) {
		obj.setAccessible(accessible);
	}

	/**
	 * Nothing to register before the module system.
	 */
	public void noOpRegister(Class<?> clazz, String className) {
	}
}
