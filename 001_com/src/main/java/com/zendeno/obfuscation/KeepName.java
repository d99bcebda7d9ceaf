package com.zendeno.obfuscation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marker read by the obfuscator when the build is packaged; it has no effect at run time.
 */
@Retention(RetentionPolicy.CLASS)
public @interface KeepName {
}
