package com.welneria.framework.i18n;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a string that is a description text for display (or a key of one in a named bundle), as
 * opposed to a plain message key.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Description {
}
