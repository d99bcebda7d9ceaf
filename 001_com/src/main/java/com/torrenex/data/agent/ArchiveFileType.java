package com.torrenex.data.agent;

import com.torrenex.agent.config.base.ShortNameProvider;

/**
 * The agent archives that can be downloaded for installing the agent on a remote machine.
 */
public enum ArchiveFileType implements ShortNameProvider {
    ZIP("ZIP archive", "ZIP", "torrenex-agent.zip");

    private final String caption;
    private final String shortName;
    private final String fileName;

    ArchiveFileType(String caption, String shortName, String fileName) {
        this.caption = caption;
        this.shortName = shortName;
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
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
