// Stand-in for the IntelliJ platform (not served by any registry): the machine-local UI settings.
package com.intellij.ide.ui;

public class NotRoamableUiSettings {
}
