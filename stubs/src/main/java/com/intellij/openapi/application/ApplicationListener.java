// Stand-in for the IntelliJ platform (not served by any registry): a listener to application events.
package com.intellij.openapi.application;

public interface ApplicationListener {
}
