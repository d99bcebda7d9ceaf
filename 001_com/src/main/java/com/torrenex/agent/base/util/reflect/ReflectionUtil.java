/*
 * Looks up classes, fields, methods and constructors by name and wraps each result in a handle
 * whose member is null when lookup fails, so callers test the handle instead of catching
 * exceptions. Lookups run inside AccessController.doPrivileged, and found members are made
 * accessible through the platform object from PlatformSelector. Field and declared-method searches
 * climb the superclass chain; public method and constructor searches use getMethod and
 * getConstructor.
 */
package com.torrenex.agent.base.util.reflect;

import com.torrenex.agent.base.PlatformSelector;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class ReflectionUtil {

    /**
     * Sentinel default used by getFieldValue; an identity check against it separates a missing or
     * unreadable field from a field whose value is null.
     */
    private static final Object MISSING = new Object();
    public static final Class<?>[] EMPTY_TYPES = new Class[0];
    public static final Object[] EMPTY_ARGS = new Object[0];

    /**
     * Resolves className with the loader of o's runtime class. A null o or any Throwable,
     * including linkage errors, yields a ClassMatcher with a null type.
     */
    public static ClassMatcher findClass(final Object o, final String className) {
        return AccessController.doPrivileged(new PrivilegedAction<ClassMatcher>() {

            @Override
            public ClassMatcher run() {
                return forNameWithLoaderOf(o, className);
            }

        });
    }

    private static ClassMatcher forNameWithLoaderOf(Object o, String className) {
        Class<?> type = null;
        try {
            if (o != null) {
                // Passing true runs static initializers if the class is not yet initialized.
                type = Class.forName(className, true, o.getClass().getClassLoader());
            }
        } catch (Throwable e) {
            // ok
        }
        return new ClassMatcher(type);
    }

    /**
     * Same as the object variant but uses otherClass's own loader.
     */
    public static ClassMatcher findClass(final Class<?> otherClass, final String className) {
        return AccessController.doPrivileged(new PrivilegedAction<ClassMatcher>() {

            @Override
            public ClassMatcher run() {
                return forNameWithLoader(otherClass, className);
            }

        });
    }

    private static ClassMatcher forNameWithLoader(Class<?> otherClass, String className) {
        Class<?> type = null;
        try {
            if (otherClass != null) {
                type = Class.forName(className, true, otherClass.getClassLoader());
            }
        } catch (Throwable e) {
            // ok
        }
        return new ClassMatcher(type);
    }

    /**
     * A null matcher or unresolved type short-circuits to an empty handle, so chains like
     * getFieldOf(findClass(o, name), field) do not throw for a missing class.
     */
    public static FieldHandle getFieldOf(ClassMatcher classMatcher, final String fieldName) {
        if (classMatcher == null || classMatcher.type == null) {
            return new FieldHandle(null);
        } else {
            return findField(classMatcher.type, fieldName);
        }
    }

    /**
     * Finds a declared field of any visibility in type or its superclasses; a null type or no
     * match gives a handle with a null field.
     */
    public static FieldHandle findField(final Class<?> type, final String fieldName) {
        FieldHandle handle = AccessController.doPrivileged(new PrivilegedAction<FieldHandle>() {

            @Override
            public FieldHandle run() {
                return findFieldInHierarchy(type, fieldName);
            }

        });
        return new FieldHandle(handle.field);
    }

    /**
     * A NoSuchFieldException moves to the superclass, a hit ends the loop by filling the slot, and
     * a SecurityException makes lookupField return null, ending the loop with an empty slot.
     * Example: a field declared in Base is found after one failed lookup on its subclass Derived.
     */
    private static FieldHandle findFieldInHierarchy(Class<?> type, String fieldName) {
        Field[] fieldA = new Field[1];
        Class<?> testType = type;
        while (fieldA[0] == null && testType != null) {
            try {
                testType = lookupField(testType, fieldA, fieldName);
            } catch (NoSuchFieldException e) {
                testType = testType.getSuperclass();
            }
        }
        return new FieldHandle(fieldA[0]);
    }

    /**
     * The first class in the chain declaring a match with exactly these parameter types wins, so
     * an override is found before the method it overrides.
     */
    private static MethodHandle findMethodInHierarchy(Class<?> type, String methodName, Class<?> ... parameterTypes) {
        Method[] methodA = new Method[1];
        Class<?> testType = type;
        while (methodA[0] == null && testType != null) {
            try {
                testType = lookupMethod(testType, methodA, methodName, parameterTypes);
            } catch (NoSuchMethodException e) {
                testType = testType.getSuperclass();
            }
        }
        return new MethodHandle(methodA[0]);
    }

    /**
     * Returns typeIn on success; a SecurityException clears the slot and returns null, stopping
     * the search instead of trying superclasses.
     */
    private static Class<?> lookupField(Class<?> typeIn, Field[] fieldA, String fieldName) throws NoSuchFieldException {
        fieldA[0] = typeIn.getDeclaredField(fieldName);
        try {
            setAccessible(fieldA[0], true);
        } catch (SecurityException e) {
            typeIn = null;
            fieldA[0] = null;
        }
        return typeIn;
    }

    private static Class<?> lookupMethod(Class<?> typeIn, Method[] methodA, String methodName, Class<?> ... parameterTypes) throws NoSuchMethodException {
        methodA[0] = typeIn.getDeclaredMethod(methodName, parameterTypes);
        try {
            setAccessible(methodA[0], true);
        } catch (SecurityException e) {
            typeIn = null;
            methodA[0] = null;
        }
        return typeIn;
    }

    public static MethodHandle getMethodOf(ClassMatcher classMatcher, String name, Class<?> ... parameters) {
        if (classMatcher == null || classMatcher.type == null) {
            return new MethodHandle(null);
        } else {
            return findMethod(classMatcher.type, name, parameters);
        }
    }

    /**
     * getMethod finds only public methods, declared or inherited; findMethodPrivileged reaches
     * non-public ones.
     */
    public static MethodHandle findMethod(final Class<?> type, final String methodName, final Class<?>... parameterTypes) {
        if (type == null) {
            return new MethodHandle(null);
        }
        MethodHandle handle = AccessController.doPrivileged(new PrivilegedAction<MethodHandle>() {

            @Override
            public MethodHandle run() {
                return findPublicMethod(type, methodName, parameterTypes);
            }

        });
        return new MethodHandle(handle.method);
    }

    /**
     * A null type skips the search loop and yields an empty handle.
     */
    public static MethodHandle findMethodPrivileged(final Class<?> type, final String methodName, final Class<?>... parameterTypes) {
        MethodHandle handle = AccessController.doPrivileged(new PrivilegedAction<MethodHandle>() {

            @Override
            public MethodHandle run() {
                return findMethodInHierarchy(type, methodName, parameterTypes);
            }

        });
        return new MethodHandle(handle.method);
    }

    private static MethodHandle findPublicMethod(Class<?> type, String methodName, Class<?> ... parameterTypes) {
        try {
            // makeAccessible is applied even to public methods, since a public method of a
            // non-public class can still fail access checks without it.
            return new MethodHandle(makeAccessible(type.getMethod(methodName, parameterTypes)));
        } catch (NoSuchMethodException e) {
            // ok
        }
        return new MethodHandle(null);
    }

    /**
     * Depth-first by qualified name: the class itself, then each interface with its
     * superinterfaces, then the superclass chain. Example: for a Thread subclass seeking
     * java.lang.Runnable, the subclass misses, then Thread's interfaces yield Runnable. Returns
     * null when nothing matches.
     */
    public static Class<?> findTypeByName(Class<?> source, String toFind) {
        if (source == null) {
            return null;
        }
        if (source.getName().equals(toFind)) {
            return source;
        }
        Class<?>[] interfaces = source.getInterfaces();
        for (Class<?> iFace : interfaces) {
            Class<?> rc = findTypeByName(iFace, toFind);
            if (rc != null) {
                return rc;
            }
        }
        return findTypeByName(source.getSuperclass(), toFind);

    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T extends AccessibleObject & Member> T makeAccessible(final T member) {
        AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                setAccessible(member, true);
                return null;
            }
        });
        return member;
    }

    /**
     * Every accessibility change in this class goes through here.
     */
    public static void setAccessible(AccessibleObject o, boolean accessible) {
        PlatformSelector.getPlatform().makeAccessible(o, accessible);
    }

    /**
     * Throws NoSuchFieldException when the field or owner type is missing or reading fails; a real
     * null value is returned as null.
     */
    public static Object getFieldValue(Object instance, Class<?> fieldSource,
            String desiredType, String fieldName) throws NoSuchFieldException {
        Object rc = getFieldValueOrDefault(instance, fieldSource, desiredType, fieldName, MISSING);
        if (rc == MISSING) {
            throw new NoSuchFieldException();
        }
        return rc;
    }

    /**
     * When desiredType is given, climbs to the superclass with exactly that name and reads only
     * the field declared there. instance may be null for static fields. Failures return
     * defaultValue.
     */
    public static Object getFieldValueOrDefault(final Object instance,
            Class<?> fieldSource,
            String desiredType, final String fieldName, Object defaultValue) {
        if (desiredType != null) {
            while (fieldSource != null && !fieldSource.getName().equals(desiredType)) {
                fieldSource = fieldSource.getSuperclass();
            }
        }
        if (fieldSource == null) {
            return defaultValue;
        }
        try {
            Field f = fieldSource.getDeclaredField(fieldName);
            setAccessible(f, true);
            return f.get(instance);
        } catch (SecurityException e) {
            // try again with privileges
            final Class<?> holder = fieldSource;
            // The retry uses holder, a final copy of fieldSource, because the anonymous action
            // cannot capture the parameter reassigned above.
            try {
                return AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                    @Override
                    public Object run() throws NoSuchFieldException, IllegalAccessException {
                        Field f = holder.getDeclaredField(fieldName);
                        setAccessible(f, true);
                        return f.get(instance);
                    }
                });
            } catch (PrivilegedActionException e1) {
                return defaultValue;
            } catch (SecurityException e1) {
                return defaultValue;
            }
        } catch (Throwable e1) {
            // Other Throwables, such as NoSuchFieldException, IllegalAccessException or
            // IllegalArgumentException for an instance of the wrong type, map to the default.
            return defaultValue;
        }
    }

    /**
     * Only public constructors with exactly these parameter types are found; absence yields a
     * handle with a null member.
     */
    public static ConstructorHandle findConstructor(final Class<?> type, final Class<?> ... parameters) {
        return AccessController.doPrivileged(new PrivilegedAction<ConstructorHandle>() {
            @Override
            public ConstructorHandle run() {
                try {
                    return new ConstructorHandle(makeAccessible(type.getConstructor(parameters)));
                } catch (NoSuchMethodException e) {
                    return new ConstructorHandle(null);
                }
            }
        });
    }

}
