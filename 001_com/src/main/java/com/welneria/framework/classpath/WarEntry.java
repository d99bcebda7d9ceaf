package com.welneria.framework.classpath;

import java.io.IOException;
import java.util.List;

/**
 * A web archive: the classes in WEB-INF/classes and in the JAR files in WEB-INF/lib.
 */
public class WarEntry extends ClassPathEntry {

    @Override
    void collectClasses(ClassPath classPath, List<ClassEntry> classes) throws IOException {
        classPath.collectArchive(getFile(), ClassPath.ArchiveKind.WAR, classes);
    }
}
