package com.torrenex.data.vmdata;

import com.torrenex.agent.config.VmType;
import com.torrenex.util.HierarchyPaths;

import java.io.Serializable;

/**
 * A monitored VM or a group node, placed in the group hierarchy by its hierarchy path.
 */
public class VM implements Serializable, Comparable<VM> {
    private final VmType type;
    private final long id;
    private final long instanceId;
    private final String hierarchyPath;
    private final String hostName;
    private int port;

    public VM(VmType type, long id, long instanceId, String hierarchyPath, String hostName) {
        this.type = type;
        this.id = id;
        this.instanceId = instanceId;
        this.hierarchyPath = hierarchyPath == null ? HierarchyPaths.EMPTY_PATH : hierarchyPath;
        this.hostName = hostName;
    }

    public VmType getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public String getHierarchyPath() {
        return hierarchyPath;
    }

    public String getDisplayHierarchyPath() {
        return hierarchyPath;
    }

    public String getName() {
        return HierarchyPaths.lastSegment(hierarchyPath);
    }

    public String getHostName() {
        return hostName;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getFormattedInstanceId() {
        return "#" + instanceId;
    }

    public boolean isGroupNode() {
        return type == VmType.GROUP;
    }

    /**
     * The group path of a group node, else the path of its enclosing group.
     */
    public String getGroupName() {
        if (isGroupNode()) {
            return hierarchyPath;
        }
        String parentPath = HierarchyPaths.parentPath(hierarchyPath);
        return parentPath == null ? HierarchyPaths.EMPTY_PATH : parentPath;
    }

    public VmIdentifier getQualifiedIdentifier() {
        return new VmIdentifier(hierarchyPath, type);
    }

    public VmIdentifier getUnqualifiedIdentifier() {
        return new VmIdentifier(getName(), type);
    }

    public VmIdentifier getParentIdentifier() {
        return getQualifiedIdentifier().getParent();
    }

    /**
     * True if this VM is the given group or lies below it.
     */
    public boolean isIncluded(VmIdentifier identifier) {
        VmIdentifier own = getQualifiedIdentifier();
        return own.equals(identifier) || own.isChild(identifier);
    }

    public String getVerbose() {
        return type + " " + hierarchyPath + " (" + id + ")";
    }

    /**
     * Orders by hierarchy path, then type, then id.
     */
    @Override
    public int compareTo(VM o) {
        int result = hierarchyPath.compareTo(o.hierarchyPath);
        if (result == 0) {
            result = type.compareTo(o.type);
        }
        return result != 0 ? result : Long.compare(id, o.id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VM && ((VM) o).id == id && ((VM) o).type == type && ((VM) o).hierarchyPath.equals(hierarchyPath);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id) * 31 + hierarchyPath.hashCode();
    }

    @Override
    public String toString() {
        return getVerbose();
    }
}
