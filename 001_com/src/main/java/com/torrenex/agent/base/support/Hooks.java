package com.torrenex.agent.base.support;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Allows the grouping of multiple {@link Hook} annotations in one method.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface Hooks {
    /**
     * Container for repeated Hook annotations, retained at runtime for reflective lookup.
     */
    Hook[] value();
}
