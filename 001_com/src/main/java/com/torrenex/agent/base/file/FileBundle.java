package com.torrenex.agent.base.file;

import com.torrenex.agent.base.config.SessionLoader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named group of files that is written and read in a fixed order: name, file count, then each
 * entry.
 */
public class FileBundle {
    private final String name;

    final FileEntry[] files;

    public FileBundle(final String name, final File[] files) throws IOException {
        this.name = name;
        this.files = new FileEntry[files.length];
        for (int i = 0; i < files.length; i++) {
            this.files[i] = new FileEntry(files[i]);
        }
    }

    /**
     * Reads exactly what write produces; a negative count means the stream is corrupt and is
     * rejected before any allocation.
     */
    public FileBundle(final DataInput dataInput) throws IOException {
        name = dataInput.readUTF();
        int entries = dataInput.readInt();
        if (entries < 0) {
            throw new IOException("Invalid file count: " + entries);
        }
        List<FileEntry> entryList = new ArrayList<FileEntry>();
        for (int i = 0; i < entries; i++) {
            entryList.add(new FileEntry(dataInput));
        }
        files = entryList.toArray(new FileEntry[0]);
    }

    public void write(DataOutput dataOutput) throws IOException {
        dataOutput.writeUTF(name);
        dataOutput.writeInt(files.length);
        for (FileEntry fileEntry : files) {
            fileEntry.write(dataOutput);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Reads a count followed by that many bundles of the given subclass, built through its public
     * DataInput constructor. Every contained file is then handed to SessionLoader as a compiled
     * script keyed by its qualified class name, so a later file with the same name replaces an
     * earlier one. Reflection failures are printed and the remaining entries are skipped; a count
     * of zero or less reads nothing more.
     */
    public static <T extends FileBundle> void readEntries(DataInput dataInput, Collection<T> collection, Class<T> entryClass)
            throws IOException {
        int count = dataInput.readInt();
        if (count > 0) {
            try {
                Constructor<T> constructor = entryClass.getConstructor(DataInput.class);
                Map<String, byte[]> byteArrays = new HashMap<String, byte[]>();
                for (int i = 0; i < count; i++) {
                    T entry = constructor.newInstance(dataInput);
                    collection.add(entry);
                    for (FileEntry fileEntry : entry.files) {
                        byteArrays.put(SessionLoader.qualifyClassName(SessionLoader.stripClassSuffix(fileEntry.getName())), fileEntry.getBytes());
                    }
                }
                // Registered once after all bundles are read, so scripts in one bundle can see
                // those from another.
                SessionLoader.addCompiledScripts(byteArrays);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counterpart of readEntries: writes the count, then each bundle using its own, possibly
     * overridden, write.
     */
    public static void writeEntries(DataOutput dataOutput, Collection<? extends FileBundle> entries) throws IOException {
        dataOutput.writeInt(entries.size());
        for (FileBundle entry : entries) {
            entry.write(dataOutput);
        }
    }
}
