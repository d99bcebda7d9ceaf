package com.torrenex.agent.util;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLClassLoader;

/**
 * Adds jar files to a class loader at run time (Java 8 and older, where the application class
 * loader is a URLClassLoader).
 */
public class JarLoader {

	public static void addToClassPath(File jar, ClassLoader loader) throws Exception {
		if (!(loader instanceof URLClassLoader)) {
			throw new IllegalArgumentException("cannot add " + jar + " to " + loader);
		}
		Method addUrl = URLClassLoader.class.getDeclaredMethod("addURL", java.net.URL.class);
		addUrl.setAccessible(true);
		addUrl.invoke(loader, jar.toURI().toURL());
	}
}
