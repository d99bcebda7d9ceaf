// Stand-in for the IntelliJ platform (not served by any registry): a plugin description from an id and the
// class loader of the plugin.
package com.intellij.openapi.extensions;

public class DefaultPluginDescriptor implements PluginDescriptor {
    private final PluginId pluginId;
    private final ClassLoader classLoader;

    public DefaultPluginDescriptor(PluginId pluginId, ClassLoader classLoader) {
        this.pluginId = pluginId;
        this.classLoader = classLoader;
    }
}
