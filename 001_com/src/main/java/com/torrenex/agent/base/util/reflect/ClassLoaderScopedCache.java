package com.torrenex.agent.base.util.reflect;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import com.torrenex.agent.base.support.ClassDefiner;
import com.torrenex.agent.base.interception2.ProbeLogger;
import com.torrenex.agent.base.util.collections.primitive.ClassLoaderMap;
import com.torrenex.agent.base.util.collections.primitive.MapBuilder;
import org.jetbrains.annotations.Nullable;

/**
 * Provides caching for values that are specific for a certain class loader.
 */
public class ClassLoaderScopedCache {

	/**
	 * Must match the field name written into the generated class.
	 */
	private static final String containerFieldName = "container";

	private static final String injectedClassName = "com/torrenex/agent/base/callee/ReferenceInjection";
	static final String injectedClassDotName = injectedClassName.replace('/', '.');

	/**
	 * Bytes are built once and reused for every class loader.
	 */
	private static volatile byte[] injectedClassBytes;

	/**
	 * Copy-on-write map: replaced as a whole under lock, read without locking.
	 */
	private static volatile Map<ClassLoader, WeakReference<Container2>> containersByLoader = Collections
			.emptyMap();

	/**
	 * Containers used when no container can be injected into a class loader.
	 */
	private static Map<ClassLoader, Container2> fallbackContainers = Collections
			.synchronizedMap(new ClassLoaderMap<ClassLoader, Container2>());

	/**
	 * Shared container for the bootstrap loader, which cannot receive an injected class.
	 */
	private static final Container2 rootContainer = new Container2();

	static final Object lock = new Object();

	/**
	 * Returns the value already stored for the key if one exists, so concurrent callers agree on
	 * one instance.
	 */
	public static <T> T putIfAbsent(Class<?> contextClass, Object key, T newObject) {
		ConcurrentMap<Object, Object> valueMap = containerFor(contextClass.getClassLoader()).values;
		@SuppressWarnings("unchecked")
		T oldObject = (T) valueMap.putIfAbsent(key, newObject);
		return oldObject != null ? oldObject : newObject;
	}

	public static <T> T putIfAbsentPerThread(Class<?> contextClass, Object key, T newObject) {

		// The per-thread map is not synchronized here; each thread only touches its own entry, but
		// the outer map must tolerate concurrent put.
		Map<Thread, Map<Object, Object>> threadValues = containerFor(contextClass.getClassLoader()).threadValues;
		Thread currentThread = Thread.currentThread();

		Map<Object, Object> threadStorage = threadValues.get(currentThread);
		if (threadStorage == null) {
			threadStorage = new HashMap<Object, Object>();
			threadValues.put(currentThread, threadStorage);
		}

		@SuppressWarnings("unchecked")
		T oldObject = (T) threadStorage.get(key);
		// A stored value is kept; newObject is then discarded.
		if (oldObject != null) {
			return oldObject;
		}

		threadStorage.put(key, newObject);
		return newObject;
	}

	private static Container2 containerFor(ClassLoader classLoader) {
		// A null class loader stands for the bootstrap class loader.
		if (classLoader == null) {
			return rootContainer;
		}

		// Any failure injecting the class falls back to a container held only in this class.
		try {
			return findOrCreateContainer(classLoader);
		} catch (Throwable ex) {
			ProbeLogger.logError(ex);
		}
		return fallbackContainerFor(classLoader);
	}

	private static Container2 fallbackContainerFor(ClassLoader classLoader) {
		// The get and put run under the map's own lock, so racing threads share one fallback
		// container.
		synchronized (fallbackContainers) {
			Container2 container = fallbackContainers.get(classLoader);
			if (container == null) {
				container = new Container2();
				fallbackContainers.put(classLoader, container);
			}
			return container;
		}
	}

	/**
	 * Double-checked: a lock-free read first, then a recheck under lock so a container is created
	 * only once per loader.
	 */
	private static Container2 findOrCreateContainer(ClassLoader classLoader)
			throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {

		// quick check returns the container if it exists
		Container2 container = findCachedContainer(classLoader);
		if (container != null) {
			return container;
		}

		synchronized (lock) {
			container = findCachedContainer(classLoader);
			if (container != null) {
				return container;
			}
			return createContainer(classLoader, false);
		}
	}

	/**
	 * Finds the container of values associated with a specific class loader.
	 * If its weak reference has been cleared, the container is created anew.
	 * 
	 * @param classLoader
	 *            the class loader that is associated with the values.
	 * @return the container for the specified class loader, or null if no
	 *         container has been registered for it.
	 */
	@Nullable
	private static Container2 findCachedContainer(ClassLoader classLoader)
			throws NoSuchFieldException, IllegalAccessException,
			ClassNotFoundException {

		WeakReference<Container2> reference = containersByLoader.get(classLoader);
		if (reference == null) {
			return null;
		}

		Container2 container = reference.get();
		if (container != null) {
			return container;
		}

		// The container is referenced strongly from the injected class's static field, so it
		// clears only when that class, and with it the loader, is collected.
		ProbeLogger.log("reference was cleared for class loader " + classLoader);

		synchronized (lock) {
			// The injection class is already defined in this loader, so it is loaded and a fresh
			// container stored rather than defined again.
			return createContainer(classLoader, true);
		}

	}

	private static Class<?> defineInjectionClass(ClassLoader loader) {

		// Two threads may both build the bytes; the result is identical, so the race is harmless.
		if (injectedClassBytes == null) {
			// generates a class with a single static Object field that holds
			// the container
			ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);

			writer.visit(Opcodes.V1_5, Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, injectedClassName, null, "java/lang/Object", null);

			writer.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_VOLATILE, containerFieldName, "Ljava/lang/Object;", (String) null, (Object) null);

			writer.visitEnd();
			injectedClassBytes = writer.toByteArray();
		}
		return ClassDefiner.define(injectedClassDotName, injectedClassBytes, loader);
	}

	private static Container2 createContainer(ClassLoader cl, boolean reload)
			throws NoSuchFieldException, IllegalAccessException,
			ClassNotFoundException {
		// Defining the class twice in one loader would fail, hence reload only loads it.
		Class<?> clazz = reload ? cl.loadClass(injectedClassDotName)
				: defineInjectionClass(cl);

		Container2 container = new Container2();
		Field field = clazz.getDeclaredField(containerFieldName);
		ReflectionUtil.makeAccessible(field);
		// Storing the container in the loader's own class ties its lifetime to that loader.
		field.set(null, container);

		// Copies the current map, so readers never see a map being modified.
		ClassLoaderMap<ClassLoader, WeakReference<Container2>> newContainers = new ClassLoaderMap<ClassLoader, WeakReference<Container2>>(containersByLoader);
		newContainers.put(cl, new WeakReference<Container2>(container));
		// The volatile write makes sure that all writes to "field" and
		// "newContainers" are visible from other threads that use the volatile
		// read above.
		containersByLoader = newContainers;

		return container;
	}

	/**
	 * A container that is used to find existing instances for particular class
	 * loaders.
	 */
	@SuppressWarnings("unused")
	static final class Container2 {

		final ConcurrentMap<Object, Object> values = new ConcurrentHashMap<Object, Object>();

		/**
		 * The map kind depends on the builder settings.
		 */
		final Map<Thread, Map<Object, Object>> threadValues = new MapBuilder()
				.threadSafe()
				.build();
	}

}
