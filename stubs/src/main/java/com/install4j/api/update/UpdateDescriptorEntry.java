// Stand-in for install4j (not served by any registry): one downloadable update in an update descriptor.
package com.install4j.api.update;

public interface UpdateDescriptorEntry {
    String getNewVersion();

    boolean isArchive();

    boolean isSingleBundle();

    boolean isDownloaded();
}
