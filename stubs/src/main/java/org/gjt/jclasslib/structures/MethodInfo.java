/*
 * Stand-in for jclasslib's method entry (not served by a registry): name and descriptor of a
 * method read by ClassFile.
 */
package org.gjt.jclasslib.structures;

public class MethodInfo {

    private final String name;
    private final String descriptor;

    MethodInfo(String name, String descriptor) {
        this.name = name;
        this.descriptor = descriptor;
    }

    public String getName() {
        return name;
    }

    public String getDescriptor() {
        return descriptor;
    }
}
