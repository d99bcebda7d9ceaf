/*
 * Checked error for an invalid probe definition. Its message can be prefixed with the class and
 * method signature where the error arose. Until setContext has supplied both parts, getMessage
 * returns the plain message.
 */
package com.torrenex.agent.base.interception.params;

import org.objectweb.asm.Type;
import com.torrenex.agent.base.instrument.probes.annotation.AnnotationCallback.ProbeMethod;

public class DefinitionException extends Exception {
	/**
	 * Formats an enum constant as Class.CONSTANT, for example EventType.EXIT.
	 */
	public static String describeEnum(Enum<?> value) {
		return value.getDeclaringClass().getSimpleName() + "." + value.name();
	}

	private String location;
	private ProbeMethod method;

	public DefinitionException(String message) {
		super(message);
	}

	public void setContext(String dottedClassName, ProbeMethod method) {
		this.location = dottedClassName;
		this.method = method;
	}

	@Override
	public String getMessage() {
		if (location == null || method == null) {
			return super.getMessage();
		}
		// For method foo with descriptor (ILjava/lang/String;)V in a.b.C this yields "In
		// a.b.C.foo(int, java.lang.String):", then a newline and the base message.
		StringBuilder message = new StringBuilder("In ").append(location).append(".").append(method.getName()).append("(");
		Type[] params = Type.getArgumentTypes(method.getDescriptor());
		for (int i = 0; i < params.length; i++) {
			message.append(params[i].getClassName());
			if (i < params.length - 1) {
				message.append(", ");
			}
		}
		message.append("):\n").append(super.getMessage());
		return message.toString();
	}
}
