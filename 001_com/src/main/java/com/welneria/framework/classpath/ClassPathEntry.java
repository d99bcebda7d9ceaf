package com.welneria.framework.classpath;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * One element of a {@link ClassPath}: a file or directory given by its path.
 */
public abstract class ClassPathEntry {

    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    protected File getFile() {
        return new File(path);
    }

    /**
     * Adds the classes of this entry, in their order, to {@code classes}.
     */
    abstract void collectClasses(ClassPath classPath, List<ClassEntry> classes) throws IOException;
}
