// Stand-in for the IntelliJ platform (not served by any registry): a token of a held lock.
package com.intellij.openapi.application;

public abstract class AccessToken {
}
