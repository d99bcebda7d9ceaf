// Stand-in for the IntelliJ platform (not served by any registry): a listener to look-and-feel changes.
package com.intellij.ide.ui;

public interface LafManagerListener {
    void lookAndFeelChanged(LafManager source);
}
