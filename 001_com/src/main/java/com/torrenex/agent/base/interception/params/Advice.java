/*
 * Builds the checked parameter list for one advice method. Each argument of the probe method
 * becomes an InterceptionParameter from its ASM type and annotations, is checked against the
 * annotation settings and the event phase, and is kept in argument order. A return-value parameter
 * is legal only at exit or return, and an exception parameter only at exit or exception.
 */
package com.torrenex.agent.base.interception.params;

import org.objectweb.asm.Type;
import com.torrenex.agent.base.annotations.param.Raw;
import com.torrenex.agent.base.annotations.param.Tagged;
import com.torrenex.agent.base.annotations.trace.EventType;
import com.torrenex.agent.base.instrument.probes.annotation.AnnotationCallback.ProbeMethod;

import java.util.ArrayList;
import java.util.List;

public class Advice {
	public static final String CONSTRUCTOR_NAME = "<init>";
	/**
	 * Filled in argument order, so position i matches argument i of the probe method.
	 */
	private final List<InterceptionParameter> parameters = new ArrayList<>();
	private final ProbeMethod method;
	/**
	 * Stays null unless a return-value parameter appears in an advice built with type RETURN; if
	 * there are several, the last one wins.
	 */
	private Type returnType;

	/**
	 * type is the slot this advice fills, while phase is the event the user asked for. An EXIT
	 * method is built twice, as (RETURN, EXIT) and as (EXCEPTION, EXIT), so a return parameter
	 * passes the phase check both times but sets returnType only in the first.
	 */
	public Advice(AnnotationInfo annotationInfo, EventType type, EventType phase, ProbeMethod method) throws DefinitionException {
		this.method = method;
		// Expects one annotation list per argument, indexed like the argument types.
		List[] paramAnnotations = method.getParameterAnnotations();
		Type[] params = method.getArgumentTypes();
		for (int i = 0; i < params.length; i++) {
			InterceptionParameter param = new InterceptionParameter(params[i], paramAnnotations[i]);
			// This check is made before validate so constructors fail with this message.
			if (param.getSource() == ParameterSource.RETURN && annotationInfo.getHook().methodName().equals(CONSTRUCTOR_NAME)) {
				throw new DefinitionException(Raw.class.getSimpleName() + " cannot be used for constructors.");
			}
			param.validate(annotationInfo);
			if (param.getSource() == ParameterSource.RETURN) {
				if (phase == EventType.ENTER || phase == EventType.EXCEPTION) {
					throw new DefinitionException(Raw.class.getSimpleName() + " can only be used for " + DefinitionException.describeEnum(EventType.EXIT)
							+ " and " + DefinitionException.describeEnum(EventType.RETURN) + ".");
				}
				if (type == EventType.RETURN) {
					returnType = param.getType();
				}
			} else if (param.getSource() == ParameterSource.EXCEPTION) {
				if (phase == EventType.ENTER || phase == EventType.RETURN) {
					throw new DefinitionException(Tagged.class.getSimpleName() + " can only be used for " + DefinitionException.describeEnum(EventType.EXIT)
							+ " and " + DefinitionException.describeEnum(EventType.EXCEPTION) + ".");
				}
			}
			parameters.add(param);
		}
	}

	public ProbeMethod getMethod() {
		return method;
	}

	public List<InterceptionParameter> getParameters() {
		return parameters;
	}

	public Type getReturnType() {
		return returnType;
	}
}
