/*
 * Turns class names into Class objects by reading class bytes from the agent jar and defining them
 * in a given loader. loadClass uses Class.forName for a null loader or a name the cache reports,
 * and otherwise goes through readClassBytes, define and defineWith. The definer is chosen lazily,
 * preferring NativeDefiner and falling back to DefaultDefiner, while setCache installs a new cache
 * together with DefaultDefiner. If the generated classes property is set, defined bytes are also
 * saved to that directory.
 */
package com.torrenex.agent.base.support;

import com.torrenex.agent.base.AgentBootstrap;
import com.torrenex.agent.base.NativeAgentMethods;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.util.UnsafeAccess;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class ClassDefiner {
    private static ClassLoader platformClassLoader;
    /**
     * Null until the first defineWith call or setCache; volatile so a definer chosen on one thread
     * is seen by others.
     */
    private static volatile Definer definer;
    /**
     * Starts as a cache that never contains anything, so until setCache is called loadClass takes
     * the jar path for every non-null loader.
     */
    private static volatile ClassCache cache = new NoOpCache();

    public interface ErrorHandler2 {
        public void handle(Throwable error);
    }

	/**
     * Retrieves the platform class loader of java 9 in a version safe way. Returns the system class loader for java 8 and lower.
	 */
	public static ClassLoader getPlatformClassLoader() {
		if (platformClassLoader == null) {
			try {
				// Reflection keeps this working where ClassLoader lacks getPlatformClassLoader;
				// there the lookup throws and the catch supplies the system loader.
				platformClassLoader = (ClassLoader) ClassLoader.class.getMethod("getPlatformClassLoader").invoke(null);
			} catch (Throwable e) {
                ErrorReporter.handleError(e);
				platformClassLoader = ClassLoader.getSystemClassLoader();
			}
		}
		return platformClassLoader;
	}

	/**
	 * Loads a class. This method doesn't throw any exception! Returns null if error occurred.
	 */
    public static Class loadClass(String className, ClassLoader classLoader) {
		// A null loader makes Class.forName use the bootstrap loader; passing false keeps static
		// initializers from running here.
		if (classLoader == null || cache.contains(classLoader, className)) {
			try {
                return Class.forName(className, false, classLoader);
			} catch (ClassNotFoundException e) {
                ErrorReporter.handleError(e);
				return null;
			}
		} else {
            // Only a non-null result is cached, so a failed load is tried again on the next call.
            Class clazz = loadFromJar(className, classLoader);
			if (clazz != null) {
                cache.store(classLoader, className, clazz);
            }
            return clazz;
		}
	}

	/**
	 * Any Throwable from reading or defining is reported and turned into a null return.
	 */
	public static Class loadFromJar(String className, ClassLoader classLoader) {
		try {
			byte[] classBytes = readClassBytes(className);
			return define(className, classBytes, classLoader);
		} catch (Throwable t) {
            ErrorReporter.handleError(t);
		}
		return null;
	}

	/**
	 * Reads the binary data of a class from the agent's jar.
	 */
	public static byte[] readClassBytes(String className) throws IOException {
		JarFile agentJarFile = new JarFile(AgentBootstrap.getAgentName());
		try {
			// Example: a.b.C becomes the entry a/b/C.class; an absent entry makes the read throw,
			// which loadFromJar reports.
			ZipEntry entry = agentJarFile.getEntry(className.replace('.', '/') + ".class");
			DataInputStream dis = new DataInputStream(agentJarFile.getInputStream(entry));
			byte[] classBytes = new byte[(int) entry.getSize()];
			dis.readFully(classBytes);
			return classBytes;
		} finally {
			agentJarFile.close();
		}
	}

	private static final String generatedClassesDir = System.getProperty("zendeno.generatedClassesDir");

	/**
	 * Defines a class from its binary data. If the generated classes directory is set, the data is also written there.
	 */
    public static Class define(String className, byte[] data, ClassLoader loader) {
		if (generatedClassesDir != null) {
			try {
				// The file name keeps the dots, e.g. a.b.C.class directly inside the directory; a
				// write failure is printed and definition still goes ahead.
				FileOutputStream out = new FileOutputStream(new File(generatedClassesDir, className + ".class"));
				try {
					out.write(data);
				} finally {
					out.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		return defineWith(className, data, loader);
	}

    private static Class defineWith(String className, byte[] data, ClassLoader loader) {
        // Creating NativeDefiner runs its static registration first; if construction throws,
        // DefaultDefiner is used instead.
        if (definer == null) {
            try {
                definer = new NativeDefiner();
            } catch (Throwable t) {
                t.printStackTrace();
                definer = new DefaultDefiner();
            }
        }
		return definer.define(className, data, loader);
	}

    public static void setCache(ClassCache cache) {
        // Forces DefaultDefiner, replacing any definer chosen earlier.
        definer = new DefaultDefiner();
        ClassDefiner.cache = cache;
    }

    /**
     * Cache to speed up class definitions by caching the resolved instance
     */
    public static interface ClassCache {
        public boolean contains(ClassLoader classLoader, String name);
        public void store(ClassLoader loader, String name, Class clazz);
    }

    private interface Definer {
        public Class define(String name, byte[] data, ClassLoader loader);
    }

    private static class NativeDefiner implements Definer {
        static {
            try {
                NativeAgentMethods.register(NativeDefiner.class, 9);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        /**
         * Performs the actual definition. The definition is delegated to the native agent.
         */
        private static native Class b(String name, byte[] data, ClassLoader loader);

        public Class define(String name, byte[] data, ClassLoader loader) {
            return b(name, data, loader);
        }
    }

    private static class DefaultDefiner implements Definer {
        public Class define(String className, byte[] data, ClassLoader loader) {
            return UnsafeAccess.defineClass(className, data, 0, data.length, loader, null);
        }
    }

    private static class NoOpCache implements ClassCache {
        public boolean contains(ClassLoader classLoader, String name) { return false; }
        public void store(ClassLoader loader, String name, Class clazz) { }
    }
}
