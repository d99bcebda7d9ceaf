package com.torrenex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines the naming for the methods of the annotated class.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface ClassNaming {

    /** The naming scheme that is applied to the annotated type */
    NamePart[] naming() default { @NamePart(NamePart.NamePartType.CLASS) };

    /** The name of the group to which methods of this class belong */
    String group() default "";

    /** Inheritance of group and naming */
    Inheritance inheritance() default @Inheritance(Inheritance.InheritanceMode.NONE);

    /** Determines how repeated measurements are inhibited if methods call other methods with this naming */
    ReentryInhibition reentryInhibition() default ReentryInhibition.NAME;

    /** Apply to static methods as well */
    boolean staticMethods() default false;
}
