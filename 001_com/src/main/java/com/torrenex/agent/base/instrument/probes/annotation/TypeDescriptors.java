/*
 * Turns source-style type names into JVM descriptors, either for one type or for a whole method
 * signature.
 */
package com.torrenex.agent.base.instrument.probes.annotation;

/**
 * A class that can convert a named type into a JVM type descriptor
 */
public class TypeDescriptors {

	public static String methodDescriptor(String[] argumentTypes, String returnType) {
		StringBuilder result = new StringBuilder("(");
		for (String argumentType : argumentTypes) {
			result.append(typeDescriptor(argumentType));
		}
		result.append(")");
		// Example: arguments String and long with return void give (Ljava/lang/String;J)V.
		result.append(typeDescriptor(returnType));
		return result.toString();
	}

	public static String typeDescriptor(String type) {
		int firstArrayIndex = type.indexOf("[");
		String baseType;
		if (firstArrayIndex > -1) {
			baseType = type.substring(0, firstArrayIndex);
		} else {
			baseType = type;
		}

		String result = primitiveDescriptor(baseType);
		for (int index = firstArrayIndex; index > 0; index = type.indexOf("[", index + 1)) {
			result = "[" + result;
		}

		return result;
	}

	private static String primitiveDescriptor(String type) {
		if (type.equals("int")) {
			return "I";
		}
		if (type.equals("short")) {
			return "S";
		}
		if (type.equals("long")) {
			return "J";
		}
		if (type.equals("byte")) {
			return "B";
		}
		if (type.equals("boolean")) {
			return "Z";
		}
		if (type.equals("double")) {
			return "D";
		}
		if (type.equals("float")) {
			return "F";
		}
		if (type.equals("char")) {
			return "C";
		}
		if (type.equals("void")) {
			return "V";
		}
		if (type.equals("String")) {
			return "Ljava/lang/String;";
		}
		if (type.equals("Object")) {
			return "Ljava/lang/Object;";
		}
		// Any other name must be fully qualified, e.g. java.util.List gives Ljava/util/List;,
		// since only String and Object are known by simple name.
		return "L" + type.replace('.', '/') + ";";
	}
}
