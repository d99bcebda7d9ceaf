package com.torrenex.core.update;

import java.io.Serializable;

/**
 * The installed version and the newer version an update check found.
 */
public class UpdateInfo implements Serializable {
    private final String installedVersion;
    private final String newVersion;

    public UpdateInfo(String installedVersion, String newVersion) {
        this.installedVersion = installedVersion;
        this.newVersion = newVersion;
    }

    public String getInstalledVersion() {
        return installedVersion;
    }

    public String getNewVersion() {
        return newVersion;
    }
}
