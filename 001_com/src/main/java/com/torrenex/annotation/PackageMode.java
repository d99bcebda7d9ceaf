/*
 * How much of a package name goes with a class name; NamePart defaults to NONE.
 */
package com.torrenex.annotation;

public enum PackageMode {
    NONE, ABBREVIATED, FULL
}
