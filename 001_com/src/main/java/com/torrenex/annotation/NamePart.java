package com.torrenex.annotation;

import java.lang.annotation.Target;

/**
 * A subannotation for {@link ClassNaming} and {@link MethodNaming}
 */
@Target({})

public @interface NamePart {

	/**
	 * The part type.
	 * 
	 * Semantics:
	 * <ul>
	 * <li>TEXT: Write constant text</li>
	 * <li>CLASS: Class name</li>
	 * <li>METHOD: Method name</li>
	 * <li>PARAMETER: Method parameter</li>
	 * <li>INSTANCE: The instance</li>
	 * <li>INSTANCE_CLASS: The class of the instance</li>
	 * </ul>
	 */

	NamePartType value() default NamePartType.TEXT;

	/** Constant text */
	
	String text() default "";

	/** Write package names with the class */
	
	PackageMode packageMode() default PackageMode.NONE;

	/**
	 * A getter expression evaluated on the instance or parameter.
	 */
	
	String getterChain() default "";

	/**
	 * Index of the parameter that should be accessed
	 */
	
	int parameterIndex() default 0;

	// Selects which value a NamePart contributes; text applies to TEXT and parameterIndex to
	// PARAMETER.
	public enum NamePartType {
		TEXT, CLASS, METHOD, PARAMETER, INSTANCE, INSTANCE_CLASS;
	}
}
