/*
 * Exposes a few Unsafe operations (raw memory writes, class definition, field offsets and object
 * reads) through UnsafeOps wrappers chosen once in the static initializer. The internal wrapper
 * around jdk.internal.misc.Unsafe is built only in restricted mode when InstrumentRegistry is not
 * enabled. The other wrapper is built around sun.misc.Unsafe. defineClass prefers the internal
 * wrapper when it exists. The other operations go through unsafe, which holds the internal wrapper
 * whenever no sun.misc.Unsafe wrapper was created.
 */
package com.torrenex.agent.base.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import sun.misc.Unsafe;

public class UnsafeAccess {
    /**
     * Null unless createInternalUnsafe succeeded.
     */
    private static final UnsafeOps internalUnsafe;

    private static final UnsafeOps unsafe;
    
    static {
        // The internal wrapper is built first, so it is already available as the fallback below.
        UnsafeOps internal = createInternalUnsafe();
        // In restricted mode the zendeno.internalUnsafeOnly property skips sun.misc.Unsafe. If
        // that lookup is skipped or fails, unsafe falls back to internal, which may itself be
        // null.
        UnsafeOps sun = AgentFlags.isRestricted() && Boolean.getBoolean("zendeno.internalUnsafeOnly") ? null : createUnsafe();
        if (sun == null) {
            sun = internal;
        }
        internalUnsafe = internal;
        unsafe = sun;
    }

    private static class SunUnsafeWrapper extends UnsafeOps {
        private final Unsafe sunUnsafe;

        public SunUnsafeWrapper(Object sunUnsafe) {
            this.sunUnsafe = (Unsafe) sunUnsafe;
        }

        @Override
        public void putLong(long address, long x) {
            sunUnsafe.putLong(address, x);
        }

        /**
         * sun.misc.Unsafe.defineClass is gone since Java 11, so it is looked up by reflection and
         * fails with UnsupportedOperationException where it is missing; in restricted mode
         * defineClass prefers the internal Unsafe.
         */
        @Override
        public Class defineClass(String name, byte[] bytes, int off, int len, ClassLoader loader, ProtectionDomain domain) {
            Method define;
            try {
                define = Unsafe.class.getMethod("defineClass", String.class, byte[].class, int.class, int.class,
                        ClassLoader.class, ProtectionDomain.class);
            } catch (NoSuchMethodException e) {
                throw new UnsupportedOperationException("sun.misc.Unsafe.defineClass is not available", e);
            }
            return (Class) invoke(define, sunUnsafe, name, bytes, off, len, loader, domain);
        }

        @Override
        public long objectFieldOffset(Field f) {
            return sunUnsafe.objectFieldOffset(f);
        }

        @Override
        public Object getObject(Object o, long offset) {
            return sunUnsafe.getObject(o, offset);
        }
    }

    private static UnsafeOps createUnsafe() {
        try {
            // theUnsafe is the private static singleton field of sun.misc.Unsafe, so it is read
            // reflectively after setAccessible.
            Field sunUnsafeField = Unsafe.class.getDeclaredField("theUnsafe");
            sunUnsafeField.setAccessible(true);
            return new SunUnsafeWrapper(sunUnsafeField.get(null));
        } catch (Throwable t) {
            // The failure is printed only outside restricted mode; either way null is returned and
            // the static initializer falls back to the internal wrapper.
            if (!AgentFlags.isRestricted()) {
                t.printStackTrace();
            }
            return null;
        }
    }

    private static UnsafeOps createInternalUnsafe() {
        // Outside restricted mode, or when InstrumentRegistry is enabled, no internal wrapper is
        // built.
        if (!AgentFlags.isRestricted() || InstrumentRegistry.isEnabled()) {
            return null;
        }
        try {
            Class unsafeClass = Class.forName("jdk.internal.misc.Unsafe");
            // The class and its package name are registered with InstrumentRegistry before
            // getUnsafe is invoked reflectively.
            InstrumentRegistry.register(unsafeClass, unsafeClass.getPackage().getName());
            Object sunUnsafeInstance = unsafeClass.getMethod("getUnsafe").invoke(null);
            String className;
            // The wrapper is chosen by the running Java version: InternalUnsafe12 from 12 on and
            // InternalUnsafe before that. Either one is loaded by name and built through its
            // Object-argument constructor.
            if (AgentFlags.javaVersion >= 12) {
                className = "com.torrenex.agent.base.util.InternalUnsafe12";
            } else {
                className = "com.torrenex.agent.base.util.InternalUnsafe";
            }
            Class wrapperClass = Class.forName(className);
            return (UnsafeOps) wrapperClass.getConstructor(Object.class).newInstance(sunUnsafeInstance);
        } catch (Exception e) {
            // Any failure is printed and yields null.
            e.printStackTrace();
            return null;
        }
    }
    
    public static void putLong(long address, long x) {
        unsafe.putLong(address, x);
    }

    public static Class defineClass(String name, byte[] bytes, int off, int len, ClassLoader loader, ProtectionDomain domain) {
        // handle the IBM JVM case here
        if (loader == null && AgentFlags.isIbmVm() && !AgentFlags.isRestricted()) {
            // On an IBM VM outside restricted mode, a null loader is replaced by the singleton
            // read from the VM's bootstrap loader class. If that class or field is missing,
            // unreadable or not a ClassLoader, the call throws UnsupportedOperationException
            // instead of defining the class.
            try {
                Field singletonField = Class.forName("com.ibm.oti.vm.BootstrapClassLoader").getDeclaredField("singleton");
                singletonField.setAccessible(true);
                Object sl = singletonField.get(null);
                if (sl instanceof ClassLoader) {
                    loader = (ClassLoader) sl;
                } else {
                    throwIbmLoaderError();
                }
            } catch (NoSuchFieldException e) {
                throwIbmLoaderError();
            } catch (ClassNotFoundException e1) {
                throwIbmLoaderError();
            } catch (IllegalAccessException e2) {
                throwIbmLoaderError();
            }
        }

        // Class definition uses the internal wrapper whenever it exists, even if a sun.misc.Unsafe
        // wrapper was also created.
        if (internalUnsafe != null) {
            return internalUnsafe.defineClass(name, bytes, off, len, loader, domain);
        } else {
            return unsafe.defineClass(name, bytes, off, len, loader, domain);
        }
    }

    private static void throwIbmLoaderError() {
        throw new UnsupportedOperationException("could not access IBM bootstrap class loader");

    }

    public static long objectFieldOffset(Field f) {
        return unsafe.objectFieldOffset(f);
    }

    public static Object getObject(Object o, long offset) {
        return unsafe.getObject(o, offset);
    }
}
