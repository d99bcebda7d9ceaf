package com.torrenex.data.file;

import com.torrenex.agent.config.base.ShortNameProvider;

/**
 * The kinds of snapshot files; a file whose type has an expanded extension is stored compressed.
 */
public enum SnapshotFileType implements ShortNameProvider {
    DATA("Data snapshot", "Data", "jps", null),
    HEAP_DUMP("Heap dump", "Heap", "hpz", "hprof"),
    JFR("JFR snapshot", "JFR", "jfr", null),
    THREAD_DUMP("Thread dump", "Threads", "txt", null);

    private final String caption;
    private final String shortName;
    private final String extension;
    private final String expandedExtension;

    SnapshotFileType(String caption, String shortName, String extension, String expandedExtension) {
        this.caption = caption;
        this.shortName = shortName;
        this.extension = extension;
        this.expandedExtension = expandedExtension;
    }

    public String getExtension() {
        return extension;
    }

    public String getExpandedExtension() {
        return expandedExtension;
    }

    public boolean isExpanded() {
        return expandedExtension != null;
    }

    @Override
    public String getShortName() {
        return shortName;
    }

    @Override
    public String toString() {
        return caption;
    }
}
