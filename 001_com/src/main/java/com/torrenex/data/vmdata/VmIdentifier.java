package com.torrenex.data.vmdata;

import com.torrenex.agent.config.VmType;
import com.torrenex.util.HierarchyPaths;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a VM or group by its name and type. Group names are hierarchy paths whose segments
 * are separated by '/'; the root group has the empty path.
 */
public class VmIdentifier implements Serializable {
    public static final char SEPARATOR = '/';
    public static final VmIdentifier ROOT_GROUP_IDENTIFIER = new VmIdentifier(HierarchyPaths.EMPTY_PATH, VmType.GROUP);

    private final String name;
    private final VmType type;

    public VmIdentifier(String name, VmType type) {
        this.name = name == null ? HierarchyPaths.EMPTY_PATH : name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public VmType getType() {
        return type;
    }

    public boolean isRoot() {
        return type == VmType.GROUP && name.isEmpty();
    }

    /**
     * The enclosing group; the root for a top-level name and null for the root itself.
     */
    public VmIdentifier getParent() {
        if (isRoot()) {
            return null;
        }
        String parentPath = HierarchyPaths.parentPath(name);
        return parentPath == null ? ROOT_GROUP_IDENTIFIER : new VmIdentifier(parentPath, VmType.GROUP);
    }

    /**
     * True if this identifier lies below the given group at any depth.
     */
    public boolean isChild(VmIdentifier group) {
        if (group == null || group.type != VmType.GROUP || equals(group)) {
            return false;
        }
        return group.isRoot() || name.startsWith(group.name + SEPARATOR);
    }

    /**
     * This name placed below the given parent path.
     */
    public VmIdentifier toQualified(String parentPath) {
        return parentPath == null || parentPath.isEmpty() ? this : new VmIdentifier(parentPath + SEPARATOR + name, type);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VmIdentifier)) {
            return false;
        }
        VmIdentifier that = (VmIdentifier) o;
        return name.equals(that.name) && type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type);
    }

    @Override
    public String toString() {
        return type + ":" + name;
    }
}
