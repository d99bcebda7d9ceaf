// Stand-in for the IntelliJ platform (not served by any registry): the description of a plugin.
package com.intellij.openapi.extensions;

public interface PluginDescriptor {
}
