package com.torrenex.util;

import com.torrenex.agent.config.base.HierarchicalBean;

/**
 * Contains utility methods for working with hierarchy paths, which are Strings
 * composed of groups separated with the bean's hierarchy separator character, e.g. /group1/server1.
 */
public class HierarchyUtils {
    /**
     * @param b The bean to analyze
     * @return The path of the parent of the referenced bean (or null if it has no parent),
     * i.e. the 'root' element has no parent, while for example the parent of '/group1'
     * is the empty String. 
     * @param <T> Must be a HierarchicalBean.
     */
    public static <T extends HierarchicalBean> String parentPath(T b) {
        String path = b.getHierarchyPath();
        // An empty path marks the root, which has no parent.
        if (path.isEmpty()) {
            return null;
        } else {
            int indexOf = path.lastIndexOf(b.getHierarchySeparatorChar());
            if (indexOf > -1) {
                return path.substring(0, indexOf);
            } else {
                // A path without a separator, e.g. "group1", has the root as parent, given as the
                // empty string.
                return "";
            }
        }
    }

    /** @param b The bean to analyze. */
    public static <T extends HierarchicalBean> String leafName(T b) {
        return lastSegment(b.getHierarchyPath(), b.getHierarchySeparatorChar());
    }
    
    public static String lastSegment(String hierarchyPath, char separator) {
        int indexOf = hierarchyPath.lastIndexOf(separator);
        if (indexOf > -1) {
            return hierarchyPath.substring(indexOf + 1);
        } else {
            return hierarchyPath;
        }
    }

    /**
     * @param bean The bean to analyze.
     * @param newLeafName The new name of the leaf part of the bean.
     * @return The new path (e.g. replacing the leaf of '/group1/app1' with 'app2' yields '/group1/app2');
     * if the bean has no parent, null is returned; if the parent path is empty, the new leaf name is returned.
     * @param <T> Must be a HierarchicalBean.
     */
    public static <T extends HierarchicalBean> String replaceLeaf(T bean, String newLeafName) {
        String parentPath = parentPath(bean);
        if (parentPath == null) {
            return null;
        } else if (parentPath.isEmpty()) {
            // An empty parent path means the bean sits directly under the root, so no separator is
            // added.
            return newLeafName;
        } else {
            return parentPath + bean.getHierarchySeparatorChar() + newLeafName;
        }
    }

    /**
     * @return The new path (e.g. replacing '/group1' in '/group1/app1' with '/group2' yields '/group2/app1');
     * if the newParentPath is empty, the new bean path equals the leaf name.
     */
    public static <T extends HierarchicalBean> String replaceParent(T bean, String newParentPath) {
        String leafName = leafName(bean);
        // A null parent path gives null, matching the root case of replaceLeaf.
        if (newParentPath == null) {
            return null;
        } else if (newParentPath.isEmpty()) {
            return leafName;
        } else {
            return newParentPath + bean.getHierarchySeparatorChar() + leafName;
        }
    }

    private HierarchyUtils() {

    }
}
