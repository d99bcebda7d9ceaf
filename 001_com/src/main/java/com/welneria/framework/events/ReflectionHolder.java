package com.welneria.framework.events;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;

/**
 * Where a class was loaded from: a JAR file (packaged) or a directory of class files.
 */
public class ReflectionHolder {

    private final File location;

    private ReflectionHolder(File location) {
        this.location = location;
    }

    public static ReflectionHolder forClass(Class<?> type) {
        CodeSource codeSource = type.getProtectionDomain().getCodeSource();
        if (codeSource == null || codeSource.getLocation() == null) {
            throw new IllegalStateException("No code source for " + type.getName());
        }
        try {
            return new ReflectionHolder(new File(codeSource.getLocation().toURI()));
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isPackaged() {
        return location.isFile();
    }

    /**
     * The directory holding the JAR file, or the class directory itself.
     */
    public File getDirectory() {
        return isPackaged() ? location.getParentFile() : location;
    }
}
