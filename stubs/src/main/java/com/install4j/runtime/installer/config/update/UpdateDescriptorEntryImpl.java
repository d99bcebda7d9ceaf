// Stand-in for install4j (not served by any registry): an update descriptor entry
// with its values.
package com.install4j.runtime.installer.config.update;

import com.install4j.api.update.UpdateDescriptorEntry;

public class UpdateDescriptorEntryImpl implements UpdateDescriptorEntry {
    private final String targetMediaFileId;
    private final String fileName;
    private final String newVersion;
    private final long fileSize;
    private final String md5Sum;
    private final boolean archive;
    private final boolean singleBundle;
    private final String minVersion;
    private final String maxVersion;

    public UpdateDescriptorEntryImpl(String targetMediaFileId, String fileName, String newVersion, long fileSize, String md5Sum,
                                     boolean archive, boolean singleBundle, String minVersion, String maxVersion) {
        this.targetMediaFileId = targetMediaFileId;
        this.fileName = fileName;
        this.newVersion = newVersion;
        this.fileSize = fileSize;
        this.md5Sum = md5Sum;
        this.archive = archive;
        this.singleBundle = singleBundle;
        this.minVersion = minVersion;
        this.maxVersion = maxVersion;
    }

    @Override
    public String getNewVersion() {
        return newVersion;
    }

    @Override
    public boolean isArchive() {
        return archive;
    }

    @Override
    public boolean isSingleBundle() {
        return singleBundle;
    }

    /**
     * Nothing is downloaded by this stand-in.
     */
    @Override
    public boolean isDownloaded() {
        return false;
    }
}
