package com.torrenex.util;

/**
 * Provides utility methods to translate the parameters of method descriptors into a more readable representation,
 * e.g. "java.lang.Thread, int".
 */
public abstract class DescriptorFormatter {
	private DescriptorFormatter() {}

	/**
	 * Converts the parameters of the supplied descriptor to a user-friendly String, e.g. '(Ljava/lang/Thread;[I)V'
	 * is converted to java.lang.Thread, int[ ].
	 * @param descriptor The method descriptor as specified in the Java virtual machine specification.
	 * @return A human-readable representation of the supplied descriptor.
	 */
	public static String format(String descriptor) {
		return format(descriptor, true);
	}

	/**
	 * Converts the parameters of the supplied descriptor to a user-friendly String, e.g. '(Ljava/lang/Thread;[I)V'
	 * is converted to java.lang.Thread, int[ ] if spaced is true, otherwise to java.lang.Thread, int[].
	 * @param descriptor The method descriptor as specified in the Java virtual machine specification.
	 * @return A human-readable representation of the supplied descriptor.
	 */	
	public static String format(String descriptor, boolean spaced) {
		StringBuilder buf = new StringBuilder();
		appendDescriptor(descriptor, buf, spaced);
		return buf.toString();
	}

	/**
	 * Returns a readable representation of the parameters provided with this descriptor enclosed in parentheses, e.g.
	 * (int, double[ ], java.lang.String).
	 */
	public static String formatParameters(String descriptor) {
		StringBuilder buf = new StringBuilder();
		buf.append('(');
		appendDescriptor(descriptor, buf, true);
		buf.append(')');
		return buf.toString();
	}

	private static void appendDescriptor(String descriptor, StringBuilder buf, boolean spaced) {
		String currentClassName = null;
		char[] chars = descriptor.toCharArray();
		int length = chars.length;
		boolean reading = false;
		int brackets = 0;
		int parameterCount = 0;
		for (int i = 0; i < length; i++) {
			char ch =  chars[i];
			// Stops at ')' so the return type is skipped, and at a space.
			if (isTerminator(ch)) {
				break;
			}
			if (reading) {
				if (ch == ';') {
					reading = false;
				} else {
					// Inside an object type, internal names like "java/lang/Thread" become
					// "java.lang.Thread".
					buf.append(ch == '/' ? '.' : ch);
					continue;
				}
			} else {
				switch (ch) {
					case '[':
						// Array dimensions are counted and appended after the element type, e.g.
						// "[[I" becomes "int[ ][ ]".
						brackets++;
						continue;
					case 'B':
						currentClassName = "byte";
						break;
					case 'C':
						currentClassName = "char";
						break;
					case 'D':
						currentClassName = "double";
						break;
					case 'F':
						currentClassName = "float";
						break;
					case 'I':
						currentClassName = "int";
						break;
					case 'J':
						currentClassName = "long";
						break;
					case 'L':
						reading = true;
						currentClassName = "";
						break;
					case 'S':
						currentClassName = "short";
						break;
					case 'Z':
						currentClassName = "boolean";
						break;
					default:
						// Other characters, such as the opening '(', are skipped.
						continue;
				}
				if (parameterCount++ > 0) {
					buf.append(", ");
				}
				buf.append(currentClassName);
			}
			// For object types the brackets are appended at the closing ';', after the full class
			// name has been written.
			if (ch != 'L') {
				for (int b = 0; b < brackets; b++) {
					if (spaced) {
						buf.append("[ ]");
					} else {
						buf.append("[]");
					}
				}
				brackets = 0;
			}
		}
	}

	private static boolean isTerminator(char ch) {
		return ch == ')' || ch == ' ';
	}
}
