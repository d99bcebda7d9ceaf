package com.welneria.framework.classpath;

import java.io.IOException;

import org.gjt.jclasslib.structures.ClassFile;

/**
 * A class found on a {@link ClassPath}; its class file is read when asked for.
 */
public class ClassEntry {

    interface BytesSource {
        byte[] read() throws IOException;
    }

    private final String className;
    private final BytesSource source;

    ClassEntry(String className, BytesSource source) {
        this.className = className;
        this.source = source;
    }

    /**
     * The class name with dots, e.g. "com.example.Main".
     */
    public String getClassName() {
        return className;
    }

    public ClassFile getClassFile() throws IOException {
        return new ClassFile(source.read());
    }

    /**
     * "com/example/Main.class" gives "com.example.Main"; null for names that are not class files.
     */
    static String toClassName(String entryName) {
        if (!entryName.endsWith(".class") || entryName.endsWith("module-info.class")) {
            return null;
        }
        return entryName.substring(0, entryName.length() - ".class".length()).replace('\\', '/').replace('/', '.');
    }
}
