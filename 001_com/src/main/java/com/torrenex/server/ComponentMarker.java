package com.torrenex.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marker annotation for types.
 */
@Target(ElementType.TYPE)
public @interface ComponentMarker {

}
