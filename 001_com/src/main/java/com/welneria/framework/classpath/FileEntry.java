package com.welneria.framework.classpath;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * A directory of class files, a single class file, or a JAR (ZIP) file.
 */
public class FileEntry extends ClassPathEntry {

    @Override
    void collectClasses(ClassPath classPath, List<ClassEntry> classes) throws IOException {
        File file = getFile();
        if (file.isDirectory()) {
            Path root = file.toPath();
            try (Stream<Path> paths = Files.walk(root)) {
                paths.filter(Files::isRegularFile).sorted().forEach(p -> {
                    String className = ClassEntry.toClassName(root.relativize(p).toString());
                    if (className != null) {
                        classes.add(new ClassEntry(className, () -> Files.readAllBytes(p)));
                    }
                });
            }
        } else if (file.getName().toLowerCase().endsWith(".class")) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            classes.add(new ClassEntry(ClassPath.readClassName(bytes), () -> Files.readAllBytes(file.toPath())));
        } else {
            classPath.collectArchive(file, ClassPath.ArchiveKind.JAR, classes);
        }
    }
}
