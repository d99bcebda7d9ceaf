// Stand-in for the IntelliJ platform (not served by any registry): a named list of registered extensions.
package com.intellij.openapi.extensions;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.List;

public class ExtensionPoint<T> {
    public enum Kind {
        INTERFACE
    }

    private final List<T> extensions = new ArrayList<>();

    public void registerExtension(T extension, Disposable parentDisposable) {
        extensions.add(extension);
    }
}
