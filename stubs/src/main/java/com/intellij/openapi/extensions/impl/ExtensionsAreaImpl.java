// Stand-in for the IntelliJ platform (not served by any registry): the extension points of one
// component manager, by name.
package com.intellij.openapi.extensions.impl;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.extensions.ExtensionPoint;
import com.intellij.openapi.extensions.ExtensionPointName;

import java.util.HashMap;
import java.util.Map;

public class ExtensionsAreaImpl {
    private final Map<String, ExtensionPoint<?>> extensionPoints = new HashMap<>();

    public ExtensionsAreaImpl(Application owner) {
    }

    public void registerExtensionPoint(String name, String className, ExtensionPoint.Kind kind) {
        extensionPoints.put(name, new ExtensionPoint<>());
    }

    @SuppressWarnings("unchecked")
    public <T> ExtensionPoint<T> getExtensionPoint(ExtensionPointName<T> name) {
        return (ExtensionPoint<T>) extensionPoints.get(name.getName());
    }
}
