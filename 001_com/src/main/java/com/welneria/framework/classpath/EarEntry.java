package com.welneria.framework.classpath;

import java.io.IOException;
import java.util.List;

/**
 * An enterprise archive: the classes of its EJB and library JAR files and of its web modules.
 */
public class EarEntry extends ClassPathEntry {

    @Override
    void collectClasses(ClassPath classPath, List<ClassEntry> classes) throws IOException {
        classPath.collectArchive(getFile(), ClassPath.ArchiveKind.EAR, classes);
    }
}
