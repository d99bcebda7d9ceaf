// Stand-in for JIDE (not served by any registry): facts about the running Java version.
package com.jidesoft.utils;

public class SystemInfo {
    public static boolean isJdk6Above() {
        return Runtime.version().feature() >= 6;
    }
}
