// Stand-in for the IntelliJ platform (not served by any registry): the id of a plugin.
package com.intellij.openapi.extensions;

public class PluginId {
    private final String idString;

    private PluginId(String idString) {
        this.idString = idString;
    }

    public static PluginId getId(String idString) {
        return new PluginId(idString);
    }
}
