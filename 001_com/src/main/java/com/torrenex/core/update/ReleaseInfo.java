package com.torrenex.core.update;

import java.io.Serializable;

/**
 * Version and build number of an installed release.
 */
public class ReleaseInfo implements Serializable {
    private final String version;
    private final String build;

    public ReleaseInfo(String version, String build) {
        this.version = version;
        this.build = build;
    }

    public String getVersion() {
        return version;
    }

    public String getBuild() {
        return build;
    }
}
