// Stand-in for the IntelliJ platform (not served by any registry): the look-and-feel manager.
package com.intellij.ide.ui;

public abstract class LafManager {
}
