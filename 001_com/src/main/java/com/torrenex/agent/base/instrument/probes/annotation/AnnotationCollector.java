/*
 * Rebuilds an annotation found by ASM as a live Java object: a dynamic proxy implementing the
 * annotation interface, whose member calls are answered from a map in AnnotationValueHandler.
 * While ASM walks the annotation, visit stores plain values and class literals as ASM Type
 * objects, visitEnum resolves constants through the member's enum type, visitAnnotation and
 * visitArray hand nested values to child collectors or array builders, and visitEnd passes the
 * finished proxy to the callback. Unvisited members fall back to their declared default when first
 * called, and class values are loaded only when first read.
 */
package com.torrenex.agent.base.instrument.probes.annotation;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import com.torrenex.agent.base.util.log.Log;
import com.torrenex.agent.base.util.log.LogCategory2;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A collector for annotations.
 */
public class AnnotationCollector extends AnnotationVisitor {
	/**
	 * Stays null when the type is not an annotation or the proxy could not be made; every visit
	 * method then records nothing and visitEnd never calls back.
	 */
	private Annotation annotation;
	private final Callback callback;
	/**
	 * Backs the proxy; values written here are what the proxy's member methods return.
	 */
	private AnnotationValueHandler proxyHandler;

	/**
	 * Creates a new annotation collector.
	 *
	 * @param callback
	 *            a callback to invoke with the collected annotations.
	 */
	public <T extends Annotation> AnnotationCollector(Class<? extends T> annotationType, Callback<T> callback) {
		super(Opcodes.ASM9);

		this.callback = callback;

		try {
			if (annotationType.isAnnotation()) {
				// The handler loads class values through the system class loader unless
				// setClassLoader is called on it.
				proxyHandler = new AnnotationValueHandler(annotationType);
				annotation = newProxy(annotationType, proxyHandler);
			}
		} catch (Throwable t) {
			// Errors here are only printed (category 0), leaving annotation null.
			handleError(0, t);
		}
	}

	protected <T extends Annotation> T newProxy(Class<T> annotationType, InvocationHandler handler) {
		// The proxy is defined in the annotation type's own loader so that it can implement that
		// interface.
		return (T) Proxy.newProxyInstance(annotationType.getClassLoader(), new Class[] { annotationType }, handler);
	}

	/**
	 * Handle an annotation error.
	 *
	 * @param category
	 *            the error category (1 is logged, any other value is printed)
	 * @param t
	 *            the exception thrown
	 */
	protected void handleError(int category, Throwable t) {
		if (category == 1) {
			Log.log(LogCategory2.INSTRUMENTATION, 1, t);
		} else {
			t.printStackTrace();
		}
	}

	/**
	 * Creates a collector for a given annotation type.
	 *
	 * @param annotationType
	 *            the annotation type.
	 * @param callback
	 *            the callback to call with the annotation object.
	 * @return the annotation collector.
	 */
	protected <T extends Annotation> AnnotationCollector createCollector(Class<T> annotationType, Callback<T> callback) {
		// Nested collectors are all made through this method, so an override also applies to
		// annotations inside members and arrays.
		return new AnnotationCollector(annotationType, callback);
	}

	/**
	 * @return the annotation we are collecting
	 */
	public Annotation getAnnotation() {
		return annotation;
	}

	@Override
	public void visit(String name, Object value) {
		if (annotation != null) {
			// Primitives, strings and primitive arrays are stored as ASM delivers them; class
			// literals arrive as Type objects that invoke resolves later.
			proxyHandler.putValue(name, value);
		}
	}

	@Override
	public AnnotationVisitor visitArray(final String name) {
		if (annotation != null) {
			Class returnType;
			try {
				// The proxy class exposes the interface's member methods, so the member named by
				// ASM can be looked up on it; an unknown name drops the whole array.
				returnType = annotation.getClass().getMethod(name).getReturnType();
			} catch (NoSuchMethodException ex) {
				return null;
			}
			// An array for a member whose declared type is not an array is skipped.
			if (!returnType.isArray()) {
				return null;
			}

			return new AnnotationVisitor(Opcodes.ASM9) {
				// Collects elements in visit order until visitEnd turns them into the final array.
				List<Object> values = new ArrayList<Object>();

				@Override
				public void visit(String key, Object value) {
					values.add(value);
				}

				@Override
				public void visitEnum(String n, String desc, String value) {
					// Enum elements are resolved against the array's component type; unknown
					// constants are left out, so the array may be shorter than in the class file.
					Object constant = enumValue(getValueType(annotation, name), value);
					if (constant != null) {
						values.add(constant);
					}
				}

				@Override
				public AnnotationVisitor visitAnnotation(String n, String desc) {
					// A nested element is added when its own collector reaches visitEnd, which ASM
					// calls before this array's visitEnd.
					Class annotationClass = getValueType(annotation, name);
					if (annotationClass != null) {
						return createCollector(annotationClass, new Callback<Annotation>() {
							@Override
							public void accept(Annotation annotation) {
								values.add(annotation);
							}
						});
					}
					return null;
				}

				@Override
				public void visitEnd() {
					// Builds an array of the declared component type, so the proxy returns e.g.
					// String[] instead of Object[]; class arrays are kept as Type[] and resolved
					// when read; primitive component types would fail here.
					Class componentType = returnType.getComponentType() == Class.class ? Type.class : returnType.getComponentType();
					proxyHandler.putValue(name, values.toArray((Object[]) Array.newInstance(componentType, values.size())));
				}
			};
		}
		return null;
	}

	@Override
	public AnnotationVisitor visitAnnotation(final String name, String desc) {
		// The child builds a proxy only if this member's type, or its component type, is an
		// annotation; otherwise it records nothing and never calls back.
		Class annotationType = getValueType(annotation, name);
		if (annotationType != null) {
			return createCollector(annotationType, new Callback<Annotation>() {
				@Override
				public void accept(Annotation value) {
					// The nested proxy is stored only once the child's visitEnd runs.
					proxyHandler.putValue(name, value);
				}
			});
		}
		return null;
	}

	@Override
	public void visitEnum(String name, String desc, String value) {
		// Example: for a member of enum type Level and value HIGH, Enum.valueOf(Level, "HIGH") is
		// stored; a name the enum does not have is dropped.
		Object constant = enumValue(getValueType(annotation, name), value);
		if (constant != null) {
			proxyHandler.putValue(name, constant);
		}
	}

	private Class getValueType(Annotation annotation, String name) {
		if (annotation != null) {
			try {
				Class<? extends Annotation> aClass = annotation.getClass();
				Class returnType;
				returnType = aClass.getMethod(name).getReturnType();
				// Arrays yield their element type, which is what enum and annotation elements
				// inside arrays need.
				if (returnType.isArray()) {
					returnType = returnType.getComponentType();
				}
				return returnType;
			} catch (Throwable ex) {
				// Failures are logged through Log (category 1) and treated as an unknown member.
				handleError(1, ex);
				return null;
			}
		}
		return null;
	}

	private Object enumValue(Class valueType, String value) {
		try {
			if (valueType == null || !valueType.isEnum()) {
				return null;
			}
			return Enum.valueOf(valueType, value);
		} catch (IllegalArgumentException e) {
			return null;
		} catch (Throwable t) {
			handleError(1, t);
			return null;
		}
	}

	@Override
	public void visitEnd() {
		if (annotation != null) {
			// Runs after all values and nested collectors have finished, and at most once per
			// collector.
			callback.accept(annotation);
		}
	}

	/**
	 * If the handler's class loader implements this, it is told each class name just before that
	 * name is loaded.
	 */
	public interface NameListener {
		void onClassName(String className);
	}

	/**
	 * Callback interface
	 *
	 * @param <T>
	 *            the value as annotation
	 */
	public interface Callback<T extends Annotation> {
		void accept(T value);
	}

	/**
	 * Helper class for getting annotations.
	 */
	public static class AnnotationValueHandler implements InvocationHandler {
		/**
		 * Marks members with neither a visited value nor a default, so the lookup is cached and
		 * the proxy still returns null.
		 */
		private static final Object NO_VALUE = new Object();
		private Map<String, Object> values = new HashMap<String, Object>();
		private final Class<? extends Annotation> annotationType;
		/**
		 * Used only to load class values; starts as the system class loader.
		 */
		private ClassLoader handlerClassLoader;

		public AnnotationValueHandler(Class<? extends Annotation> annotationType) {
			this.annotationType = annotationType;
			handlerClassLoader = ClassLoader.getSystemClassLoader();
		}

		public void setClassLoader(ClassLoader classLoader) {
			this.handlerClassLoader = classLoader;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getName().equals("toString")) {
				// Example: a handler holding x=1 prints as the annotation's class name followed by
				// {x=1}.
				return annotationType.getName() + "{" + values + "}";
			} else if (method.getName().equals("hashCode")) {
				// The proxy's hash is the handler's, that is, the hash of the values map.
				return hashCode();
			} else if (method.getName().equals("equals")) {
				if (args.length == 1) {
					// Proxies compare by identity only, not by their values.
					return proxy == args[0];
				} else {
					return false;
				}
			} else {
				Object value = values.get(method.getName());
				if (value == null) {
					try {
						// Members never visited get their declared default, and the result is
						// cached in the map.
						value = method.getDefaultValue();
					} catch (Throwable t) {
						// treated as having no default value
					}
					if (value == null) {
						value = NO_VALUE;
					}
					values.put(method.getName(), value);
				} else if (value instanceof Type) {
					// class values are resolved lazily on first access
					String className = ((Type) value).getClassName();
					if (handlerClassLoader instanceof NameListener) {
						((NameListener) handlerClassLoader).onClassName(className);
					}
					// Loading with initialize false runs no static initializers; the Class
					// replaces the Type so the load happens once per member.
					value = Class.forName(className, false, handlerClassLoader);
					values.put(method.getName(), value);
				} else if (value instanceof Type[]) {
					// class array values are resolved lazily on first access as well
					Type[] types = (Type[]) value;
					Class[] classes = new Class[types.length];
					for (int i = 0; i < types.length; i++) {
						String className = types[i].getClassName();
						if (handlerClassLoader instanceof NameListener) {
							((NameListener) handlerClassLoader).onClassName(className);
						}
						// The resulting Class[] replaces the Type[] after the first read; a name
						// that fails to load throws from the member call.
						classes[i] = Class.forName(className, false, handlerClassLoader);
					}
					value = classes;
					values.put(method.getName(), value);
				}
				if (value == NO_VALUE) {
					// The sentinel maps back to null for the caller.
					value = null;
				}
				return value;
			}
		}

		public void putValue(String name, Object value) {
			// Overwrites any earlier value for the same member name.
			values.put(name, value);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			AnnotationValueHandler that = (AnnotationValueHandler) o;

			// Handlers are equal when their value maps are equal, regardless of annotation type or
			// class loader.
			if (!values.equals(that.values)) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			return values.hashCode();
		}
	};
}
