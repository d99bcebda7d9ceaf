/*
 * Marker annotation permitted only on methods; it declares no elements.
 */
package com.torrenex.agent.config.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
public @interface BeanAccessor {
}
