package com.torrenex.annotation;

import java.lang.annotation.Target;

/**
 * A subannotation for {@link ClassNaming} and {@link MethodNaming}
 */
@Target({})
public @interface Inheritance {
    
    /** The mode of inheritance */
    InheritanceMode value() default InheritanceMode.WITH_SUBCLASS_NAMES;
    
    /** Parent classes (or only implemented interfaces) must match this name filter to be considered */
    String filter() default "*";
    
    /** Controls how the name filter will be applied */
    FilterType2 filterType() default FilterType2.WILDCARD;
    
    /** Whether to inherit only from implemented interfaces */
    boolean implementingOnly() default false;

    // How group and naming pass from a parent type to the types that extend or implement it.
    public enum InheritanceMode {
        /**
         * NONE is the default that ClassNaming and MethodNaming both declare for their
         * inheritance.
         */
        NONE,
        WITH_SUBCLASS_NAMES,
        WITH_SUPERCLASS_NAME;
    }
}
