/*
 * Runtime-retained marker annotation for method parameters with no attributes; only its presence
 * is read at runtime.
 */
package com.torrenex.agent.base.annotations.param;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Hidden {
}
