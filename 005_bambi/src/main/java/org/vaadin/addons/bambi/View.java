/*
 * Type-level annotation that names a model class for a view class; runtime retention keeps it
 * readable by reflection.
 */
package org.vaadin.addons.bambi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface View
{
	Class<?> model();
}
