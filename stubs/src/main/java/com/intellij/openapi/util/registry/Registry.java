// Stand-in for the IntelliJ platform (not served by any registry): the registry of platform settings; it only
// records that it was marked as loaded.
package com.intellij.openapi.util.registry;

public class Registry {
    private static final Registry INSTANCE = new Registry();

    private boolean loaded;

    public static Registry getInstance() {
        return INSTANCE;
    }

    public void markAsLoaded() {
        loaded = true;
    }
}
