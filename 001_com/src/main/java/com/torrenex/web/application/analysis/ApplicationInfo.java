package com.torrenex.web.application.analysis;

import java.util.Objects;

/**
 * A class found in an uploaded archive; equal by class name, so a class found in several uploads
 * is counted once.
 */
public class ApplicationInfo {

    private final String className;

    public ApplicationInfo(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApplicationInfo && Objects.equals(className, ((ApplicationInfo) o).className);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(className);
    }
}
