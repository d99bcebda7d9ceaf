/*
 * Derives a package name from a class name string, and puts primitive arrays and names without a
 * dot under fixed labels.
 */
package com.torrenex.util;

public class ClassNames {
	private ClassNames() {
		
	}
	
	public static String packageName(String className) {
		if (className.startsWith("byte[") || className.startsWith("boolean[") || className.startsWith("char[") || className.startsWith("short[") || className.startsWith("int[") || className.startsWith("long[") || className.startsWith("float[") || className.startsWith("double[")) {
			// primitive arrays
			return "[Primitive arrays]";
		} else {
			// For "java.util.Map.Entry" this yields "java.util.Map", because only the last dot
			// counts.
			int lastIndexOf = className.lastIndexOf('.');
			if (lastIndexOf < 0) {
				return "[Default package]";
			} else {
				return className.substring(0, lastIndexOf);
			}
		}
	}
}
