package com.torrenex.agent.base.support;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Allows the application of multiple {@link Target} annotations.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface Targets {
    /**
     * Container for repeated Target annotations, retained at runtime for reflective lookup.
     */
    Target[] value();
}
