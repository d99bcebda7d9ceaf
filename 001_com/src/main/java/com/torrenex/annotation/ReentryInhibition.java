package com.torrenex.annotation;

/**
 * Determines how repeated measurements are inhibited when measured methods call each other.
 */
public enum ReentryInhibition {
        /**
         * NAME is the ClassNaming default and ANNOTATION the MethodNaming default.
         */
        NAME,
        ANNOTATION,
        GROUP,
        DEV_OPS,
        ALL,
}
