// Stand-in for the IntelliJ platform (not served by any registry): holds the root extension area.
package com.intellij.openapi.extensions;

import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl;

public class Extensions {
    private static ExtensionsAreaImpl rootArea;

    public static void setRootArea(ExtensionsAreaImpl area) {
        rootArea = area;
    }
}
