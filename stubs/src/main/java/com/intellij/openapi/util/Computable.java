// Stand-in for the IntelliJ platform (not served by any registry): code that computes a value.
package com.intellij.openapi.util;

public interface Computable<T> {
    T compute();
}
