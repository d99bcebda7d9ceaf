// Stand-in for the IntelliJ platform (not served by any registry): a typed key of user data.
package com.intellij.openapi.util;

public class Key<T> {
}
