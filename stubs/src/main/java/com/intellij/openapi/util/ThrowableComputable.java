// Stand-in for the IntelliJ platform (not served by any registry): code that computes a value and may throw.
package com.intellij.openapi.util;

public interface ThrowableComputable<T, E extends Throwable> {
    T compute() throws E;
}
