package com.torrenex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Overrides the naming on an annotated method.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface MethodNaming {

    /** The naming scheme that is applied to the annotated method */
    
    NamePart[] naming() default {
                // The text "." is given on the CLASS part, so the default reads as class name,
                // dot, method name.
                @NamePart(value = NamePart.NamePartType.CLASS, text = "."),
                @NamePart(NamePart.NamePartType.METHOD)
    };

    /** The name of the group to which the annotated method belongs */

    String group() default "";

    /** Inheritance of group and naming */
    
    Inheritance inheritance() default @Inheritance(Inheritance.InheritanceMode.NONE);

    /** Determines how repeated measurements are inhibited if methods call other methods with this naming */
    
    ReentryInhibition reentryInhibition() default ReentryInhibition.ANNOTATION;
}
