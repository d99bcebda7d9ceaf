// Stand-in for the IntelliJ platform (not served by any registry): something that releases its resources when disposed.
package com.intellij.openapi;

public interface Disposable {
    void dispose();
}
