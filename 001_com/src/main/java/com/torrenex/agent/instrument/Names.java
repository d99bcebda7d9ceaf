package com.torrenex.agent.instrument;

import org.objectweb.asm.Type;

/**
 * Display names of woven classes and methods, as they appear in transaction names.
 */
public class Names {

	/**
	 * The dotted class name; inner classes keep their '$'.
	 */
	public static String qualifyName(String className) {
		return className.replace('/', '.');
	}

	/**
	 * The method name with its simple parameter type names, e.g. "put(String, int)".
	 */
	public static String qualifyMethod(String className, String methodName, String descriptor) {
		StringBuilder b = new StringBuilder(methodName).append('(');
		Type[] types = Type.getArgumentTypes(descriptor);
		for (int i = 0; i < types.length; i++) {
			if (i > 0) {
				b.append(", ");
			}
			String name = types[i].getClassName();
			b.append(name, name.lastIndexOf('.') + 1, name.length());
		}
		return b.append(')').toString();
	}
}
