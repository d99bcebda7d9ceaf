// Stand-in for the IntelliJ platform (not served by any registry): the look-and-feel manager implementation; it has
// no public constructor.
package com.intellij.ide.ui.laf;

import com.intellij.ide.ui.LafManager;

public class LafManagerImpl extends LafManager {
    private LafManagerImpl() {
    }
}
