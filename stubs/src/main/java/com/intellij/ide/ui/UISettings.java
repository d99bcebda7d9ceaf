// Stand-in for the IntelliJ platform (not served by any registry): the UI settings.
package com.intellij.ide.ui;

public class UISettings {
}
