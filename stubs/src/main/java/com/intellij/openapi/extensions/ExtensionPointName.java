// Stand-in for the IntelliJ platform (not served by any registry): the name of an extension point.
package com.intellij.openapi.extensions;

public class ExtensionPointName<T> {
    private final String name;

    public ExtensionPointName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
