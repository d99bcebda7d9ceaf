package com.welneria.framework.classpath;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.objectweb.asm.ClassReader;

/**
 * Classes of a list of entries (directories, JAR, WAR and EAR files), in entry order. The entries
 * are scanned on the first iteration or lookup; an entry that cannot be read holds no classes.
 * The archives stay open until {@link #close()}.
 */
public class ClassPath implements Iterable<ClassEntry> {

    enum ArchiveKind {
        JAR, WAR, EAR;

        String classNameOf(String name) {
            switch (this) {
                case JAR:
                    return ClassEntry.toClassName(name);
                case WAR:
                    return name.startsWith("WEB-INF/classes/") ? ClassEntry.toClassName(name.substring("WEB-INF/classes/".length())) : null;
                default:
                    return null;
            }
        }

        ArchiveKind nestedKind(String name) {
            String lowerName = name.toLowerCase();
            switch (this) {
                case WAR:
                    return name.startsWith("WEB-INF/lib/") && lowerName.endsWith(".jar") ? JAR : null;
                case EAR:
                    return lowerName.endsWith(".jar") ? JAR : lowerName.endsWith(".war") ? WAR : null;
                default:
                    return null;
            }
        }
    }

    private interface StreamSource {
        InputStream open() throws IOException;
    }

    private final List<ClassPathEntry> entries = new ArrayList<>();
    private final List<ZipFile> openArchives = new ArrayList<>();
    private List<ClassEntry> classes;

    public synchronized void addEntry(ClassPathEntry entry) {
        entries.add(entry);
        classes = null;
    }

    @Override
    public Iterator<ClassEntry> iterator() {
        return getClasses().iterator();
    }

    /**
     * The first class of that name on the class path, or null.
     */
    public ClassEntry findClass(String className) {
        for (ClassEntry entry : getClasses()) {
            if (entry.getClassName().equals(className)) {
                return entry;
            }
        }
        return null;
    }

    public synchronized void close() {
        for (ZipFile zip : openArchives) {
            try {
                zip.close();
            } catch (IOException e) {
                // already unusable
            }
        }
        openArchives.clear();
        classes = null;
    }

    private synchronized List<ClassEntry> getClasses() {
        if (classes == null) {
            List<ClassEntry> list = new ArrayList<>();
            for (ClassPathEntry entry : entries) {
                List<ClassEntry> entryClasses = new ArrayList<>();
                try {
                    entry.collectClasses(this, entryClasses);
                    list.addAll(entryClasses);
                } catch (IOException e) {
                    // not a readable directory or archive
                }
            }
            classes = list;
        }
        return classes;
    }

    void collectArchive(File file, ArchiveKind kind, List<ClassEntry> classes) throws IOException {
        ZipFile zip = new ZipFile(file);
        openArchives.add(zip);
        for (ZipEntry entry : Collections.list(zip.entries())) {
            collectEntry(kind, entry.getName(), () -> zip.getInputStream(entry), classes);
        }
    }

    private void collectEntry(ArchiveKind kind, String name, StreamSource entry, List<ClassEntry> classes) throws IOException {
        String className = kind.classNameOf(name);
        if (className != null) {
            classes.add(new ClassEntry(className, () -> {
                try (InputStream in = entry.open()) {
                    return in.readAllBytes();
                }
            }));
        } else {
            ArchiveKind nestedKind = kind.nestedKind(name);
            if (nestedKind != null) {
                try (ZipInputStream in = new ZipInputStream(entry.open())) {
                    for (ZipEntry nested; (nested = in.getNextEntry()) != null; ) {
                        String nestedName = nested.getName();
                        collectEntry(nestedKind, nestedName, () -> openEntry(entry, nestedName), classes);
                    }
                }
            }
        }
    }

    /**
     * The stream of entry {@code name} in the archive read from {@code archive}.
     */
    private static InputStream openEntry(StreamSource archive, String name) throws IOException {
        ZipInputStream in = new ZipInputStream(archive.open());
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            if (entry.getName().equals(name)) {
                return in;
            }
        }
        in.close();
        throw new FileNotFoundException(name);
    }

    static String readClassName(byte[] classFile) {
        return new ClassReader(classFile).getClassName().replace('/', '.');
    }
}
