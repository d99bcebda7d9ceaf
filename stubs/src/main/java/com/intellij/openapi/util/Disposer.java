// Stand-in for the IntelliJ platform (not served by any registry): makes disposables.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

public class Disposer {
    public static Disposable newDisposable() {
        return () -> {
        };
    }
}
