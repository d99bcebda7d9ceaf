// Stand-in for the IntelliJ platform (not served by any registry): a test on a value.
package com.intellij.openapi.util;

public interface Condition<T> {
    boolean value(T t);
}
