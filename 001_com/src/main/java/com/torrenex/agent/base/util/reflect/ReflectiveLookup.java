package com.torrenex.agent.base.util.reflect;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.torrenex.agent.base.util.log.Log;
import javax.annotation.CheckReturnValue;

/**
 * Lookup of class elements by name. Elements that have not been resolved yet
 * are marked by the members of {@link Unset}.
 */
public abstract class ReflectiveLookup {

	/**
	 * Sentinels marking members not yet resolved; they stay null if lookup failed, and null then
	 * also means unresolved-and-missing.
	 */
	public static Field unsetField;
	public static Method unsetMethod;
	public static Constructor unsetConstructor;
	/**
	 * Unset types compare by identity against this class.
	 */
	public static final Class unsetClass = Unset.class;

	public static final Class[] NO_CLASSES = new Class[0];
	public static final Object[] NO_ARGS = new Object[0];

	static {
		try {
			unsetField = Unset.class.getField("field");
		} catch (Throwable e) {
			Log.logThrowable(e);
		}
		try {
			unsetMethod = Unset.class.getMethod("method");
		} catch (Throwable e) {
			Log.logThrowable(e);
		}
		try {
			unsetConstructor = Unset.class.getConstructor();
		} catch (Throwable e) {
			Log.logThrowable(e);
		}
	}

	/**
	 * Marker type; its members stand for class elements that have not been resolved yet.
	 */
	public static class Unset {
		public static Object field;

		public Unset() {
		}

		public static void method() {
		}
	}

	public abstract static class CachedLookup<H> {

		private WeakReference<H> cached = null;

		/**
		 * The weak reference means the handle may be recreated when collected; storage is per
		 * thread and per class loader, keyed by the concrete subclass.
		 */
		public H get(Object obj, boolean recheck) {
			if (cached != null && !recheck) {
				H result = cached.get();
				if (result != null) {
					return result;
				}
			}
			// create() runs on every miss even if a value is already stored, and its result is
			// then discarded.
			cached = new WeakReference<H>(ClassLoaderScopedCache.putIfAbsentPerThread(obj.getClass(), getClass(),
					create()));
			return cached.get();
		}

		/**
		 * Same as the object variant but keyed by the class's own loader.
		 */
		public H get(Class clazz, boolean recheck) {
			if (cached != null && !recheck) {
				H result = cached.get();
				if (result != null) {
					return result;
				}
			}
			cached = new WeakReference<H>(ClassLoaderScopedCache.putIfAbsentPerThread(clazz, getClass(), create()));
			return cached.get();
		}

		protected abstract H create();

	}

	//
	// EXCEPTION HANDLING NOTE:
	//
	// All of the following methods catch errors and produce null instead. An
	// IllegalArgumentException is only rethrown when not in lenient mode.
	//

	/**
	 * Look up field value.
	 *
	 * @param lenient
	 *            whether an IllegalArgumentException is swallowed
	 * @param field
	 *            field to read
	 * @param target
	 *            object to get the value from
	 */
	public Object getFieldValue(boolean lenient, Field field, Object target)
			throws IllegalArgumentException {

		try {
			// The unset sentinel is treated like a missing field and gives null.
			if (field != null && field != unsetField) {
				return field.get(target);
			}
		} catch (java.lang.IllegalArgumentException e) {
			if (!lenient) {
				throw e;
			}
			return null;
		} catch (Throwable e) {
		}

		return null;
	}

	/**
	 * Invoke an instance method without parameters.
	 *
	 * @param lenient
	 *            whether an IllegalArgumentException is swallowed
	 * @param method
	 *            method to invoke
	 * @param target
	 *            object to invoke the method on
	 */
	public Object invokeMethod(boolean lenient, Method method,
			Object target) throws IllegalArgumentException {
		return invokeMethodChecked(lenient, method, target, NO_ARGS);
	}

	/**
	 * Invoke an instance method with parameters.
	 *
	 * @param lenient
	 *            whether an IllegalArgumentException is swallowed
	 * @param method
	 *            method to invoke
	 * @param target
	 *            object to invoke the method on
	 * @param args
	 *            method arguments
	 */
	public Object invokeMethodWithArgs(boolean lenient, Method method,
			Object target, Object... args) throws IllegalArgumentException {
		return invokeMethodChecked(lenient, method, target, args);
	}

	private static Object invokeMethodChecked(boolean lenient, Method method,
			Object target, Object[] args) {

		try {
			// The unset sentinel is treated like a missing method and gives null.
			if (method != null && method != unsetMethod) {
				return method.invoke(target, args);
			}
		} catch (java.lang.IllegalArgumentException e) {
			if (!lenient) {
				throw e;
			}
			return null;
		} catch (Throwable e) {
		}

		return null;
	}

	/**
	 * Invoke constructor with parameters.
	 *
	 * @param lenient
	 *            whether an IllegalArgumentException is swallowed
	 * @param constructor
	 *            constructor to invoke
	 * @param args
	 *            constructor arguments
	 */
	public Object newInstanceWithArgs(boolean lenient,
			Constructor constructor, Object... args) throws IllegalArgumentException {
		return newInstanceChecked(lenient, constructor, args);
	}

	private static Object newInstanceChecked(boolean lenient,
			Constructor constructor, Object[] args) {

		try {
			// The unset sentinel is treated like a missing constructor and gives null.
			if (constructor != null && constructor != unsetConstructor) {
				return constructor.newInstance(args);
			}
		} catch (java.lang.IllegalArgumentException e) {
			if (!lenient) {
				throw e;
			}
			return null;
		} catch (Throwable e) {
		}

		return null;
	}

	/**
	 * Method resolveClass resolves a custom class without type check.
	 *
	 */
	@CheckReturnValue
	public Class resolveClass(Class type, Object obj, String id) {
		// Only the unset sentinel triggers a lookup; a null type is returned unchanged.
		if (type == unsetClass) {
			type = ReflectionUtil.findClass(obj, id).type;
		}

		return type;
	}

	/**
	 * Checks whether an object is an instance of the given type. Returns false
	 * for a null object, a null type or an unset type.
	 *
	 */
	protected boolean isInstanceOf(Class type, Object obj) {
		if (obj == null || type == null || type == unsetClass) {
			return false;
		}
		return type.isInstance(obj);
	}

	/**
	 * Method resolveMethod resolves the matching method without parameters.
	 *
	 * @param type
	 *            the class to search
	 */
	@CheckReturnValue
	public Method resolveMethod(Method existingMethod, Class type,
			String methodName) {
		Method method = existingMethod;
		// A previously resolved method, or null from a failed lookup, is returned without
		// searching again.
		if (method == unsetMethod) {
			method = ReflectionUtil.findMethod(type, methodName, new Class[0]).method;
		}
		return method;
	}

	/**
	 * Method resolveMethodWithParams resolves the matching method of a
	 * particular signature.
	 *
	 * @param type
	 *            the class to search
	 */
	@CheckReturnValue
	public Method resolveMethodWithParams(Method existingMethod,
			Class type, String methodName, Class... args) {
		Method method = existingMethod;
		if (method == unsetMethod) {
			method = ReflectionUtil.findMethod(type, methodName, args).method;
		}
		return method;
	}

	/**
	 * Method resolveDeclaredMethod resolves the matching declared method
	 * without parameters.
	 *
	 * @param type
	 *            the class to search
	 */
	@CheckReturnValue
	public Method resolveDeclaredMethod(Method existingMethod, Class type,
			String methodName) {
		Method method = existingMethod;
		if (method == unsetMethod) {
			method = ReflectionUtil.findMethodPrivileged(type, methodName, new Class[0]).method;
		}
		return method;
	}

	/**
	 * Method resolveMethodOfClass resolves the matching declared method of the
	 * class named targetClass, falling back to target if that class is not
	 * found.
	 *
	 */
	@CheckReturnValue
	public Method resolveMethodOfClass(Method existingMethod, Class target, String targetClass, String methodName) {
		Method method = existingMethod;
		if (method == unsetMethod) {
			Class clazz = ReflectionUtil.findClass(target, targetClass).type;
			// Falls back to the target class when the named class cannot be found.
			method = ReflectionUtil.findMethodPrivileged(clazz != null ? clazz : target, methodName, new Class[0]).method;
		}
		return method;
	}

	/**
	 * Method resolveField resolves the matching field.
	 *
	 * @param target
	 *            the class to search
	 */
	@CheckReturnValue
	public Field resolveField(Field existingField, Class target,
			String fieldName) {
		Field field = existingField;
		// A previously resolved field, or null from a failed lookup, is returned without searching
		// again.
		if (field == unsetField) {
			field = ReflectionUtil.findField(target, fieldName).field;
		}
		return field;
	}

	/**
	 * Method resolveFieldOfClass resolves the matching field of the class named
	 * targetClass, falling back to target if that class is not found.
	 *
	 */
	@CheckReturnValue
	public Field resolveFieldOfClass(Field existingField, Class target,
			String targetClass, String fieldName) {
		Field field = existingField;
		if (field == unsetField) {
			Class clazz = ReflectionUtil.findClass(target, targetClass).type;
			// Falls back to the target class when the named class cannot be found.
			field = ReflectionUtil.findField(clazz != null ? clazz : target, fieldName).field;
		}
		return field;
	}

}
