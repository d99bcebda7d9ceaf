// Stand-in for the IntelliJ platform (not served by any registry): the extension that names a theme file. It only keeps
// its id, path and plugin descriptor; no theme is loaded.
package com.intellij.ide.ui;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.extensions.PluginDescriptor;

public class UIThemeProvider {
    public static final ExtensionPointName<UIThemeProvider> EP_NAME = new ExtensionPointName<>("com.intellij.themeProvider");

    public String id;
    public String path;
    private PluginDescriptor pluginDescriptor;

    public void setPluginDescriptor(PluginDescriptor pluginDescriptor) {
        this.pluginDescriptor = pluginDescriptor;
    }
}
