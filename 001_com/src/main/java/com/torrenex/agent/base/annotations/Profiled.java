/*
 * Runtime-retained marker annotation for methods; it has no attributes, so only its presence can
 * be read by reflection.
 */
package com.torrenex.agent.base.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Profiled {
}
